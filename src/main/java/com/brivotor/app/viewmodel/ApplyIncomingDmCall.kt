/*
 * Hands the raw incoming call JSON unchanged to applyIncomingDmCallObject.
 */
package com.brivotor.app.viewmodel

import org.json.JSONObject

internal suspend fun AppViewModel.applyIncomingDmCall(raw: JSONObject) {
    applyIncomingDmCallObject(raw)
}
