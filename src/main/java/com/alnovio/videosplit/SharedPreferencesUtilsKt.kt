package com.alnovio.videosplit

/**
 * Same name as the literal both setParam and getParam pass to getSharedPreferences.
 */
private const val FILE_NAME = "com.alnovio.Status_cutter_prefs"
