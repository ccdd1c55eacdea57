/*
 * Runs the DM call sync immediately by delegating to syncDmCallsNow.
 */
package com.brivotor.app.viewmodel

internal suspend fun AppViewModel.syncDmCalls() {
    syncDmCallsNow()
}
