/*
 * Once installed in a coroutine context under the key it is given, it absorbs uncaught coroutine
 * failures so they never reach the thread's default handler.
 */
package com.brivotor.app.voice

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Coroutine exception handler that swallows every exception. */
class SilentExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Intentionally ignored.
    }
}
