/*
 * Holds an Android Context that all threads see through volatile reads and writes.
 */
package com.brivotor.shared

import android.content.Context

object BrivotorAndroidBridgeHolder {
    @Volatile
    var appContext: Context? = null
}
