/*
 * Builds the Android Ktor client on the OkHttp engine with 15-second connect, 25-second read and
 * 35-second write timeouts.
 */
package com.brivotor.shared

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit

fun createPlatformHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            connectTimeout(15, TimeUnit.SECONDS)
            readTimeout(25, TimeUnit.SECONDS)
            writeTimeout(35, TimeUnit.SECONDS)
        }
    }
}
