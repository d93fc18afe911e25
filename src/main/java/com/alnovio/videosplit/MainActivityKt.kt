package com.alnovio.videosplit

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

private const val PICK_IMAGE = 456
/**
 * Joda pattern: 24-hour clock with two fraction digits, e.g. "01:02:03.45".
 */
private val timeFormat: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss.SS")
private const val APP_DIRECTORY_NAME = "Video Cutter For WhatsApp"
