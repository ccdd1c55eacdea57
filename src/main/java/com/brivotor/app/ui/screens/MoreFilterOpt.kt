/*
 * File-private value holding one filter option's type, label, value string and title.
 */
package com.brivotor.app.ui.screens

internal data class MoreFilterOpt(val type: String, val lbl: String, val valStr: String, val title: String)
