/*
 * Single shared function that ignores its one argument and always returns null.
 */
package com.brivotor.app.ui.screens

import kotlin.jvm.internal.Lambda

object NullKeyLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
