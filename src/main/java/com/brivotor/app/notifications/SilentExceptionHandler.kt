/*
 * Defines a coroutine exception handler that discards every uncaught exception it receives.
 */
package com.brivotor.app.notifications

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Silently swallows uncaught coroutine errors. */
private class SilentExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Doing nothing here means failures in coroutines using this handler are neither logged nor
     * rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
}
