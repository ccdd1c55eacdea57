/*
 * Suspends until the given deferred completes, then returns its Boolean result.
 */
package com.brivotor.app.notifications

import kotlinx.coroutines.CompletableDeferred

suspend fun BrivotorRealtimeService.awaitMediaProjectionActive(deferred: CompletableDeferred<Boolean>): Boolean = deferred.await()
