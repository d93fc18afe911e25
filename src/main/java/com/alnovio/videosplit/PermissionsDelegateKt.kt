package com.alnovio.videosplit

/**
 * Private to this file, so no other file can reuse this request code.
 */
private const val REQUEST_CODE = 10
