/*
 * Runs one realtime connection step: an immediate DM call sync.
 */
package com.brivotor.app.viewmodel

private suspend fun AppViewModel.syncDmCallsImmediately() {
    syncDmCallsNow()
}
