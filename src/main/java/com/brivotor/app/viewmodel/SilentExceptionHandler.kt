/*
 * Provides a CoroutineExceptionHandler context element registered under whatever key the
 * constructor receives; handling just returns Unit.
 */
package com.brivotor.app.viewmodel

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Silently swallows uncaught coroutine exceptions. */
class SilentExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) = Unit
}
