/*
 * Serializable release details for the mobile app; every field has a default, so missing fields
 * decode to these values.
 */
package com.brivotor.shared

import kotlinx.serialization.Serializable

@Serializable
data class SharedMobileReleaseInfo(
    val versionName: String = BrivotorSharedConfig.VERSION_NAME,
    val versionCode: Int = BrivotorSharedConfig.VERSION_CODE,
    val apkUrl: String = "https://downloads.example/download?apk=1",
    val ipaUrl: String = "https://downloads.example/download?ipa=1",
    val hasUpdate: Boolean = false,
)
