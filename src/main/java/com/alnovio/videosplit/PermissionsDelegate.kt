/*
 * Checks and requests the two external-storage permissions through the given activity, and reads
 * the result. A caller checks hasStoragePermission, calls requestPermissions when it is false,
 * then passes the activity's permission-result arguments to resultGranted.
 */
package com.alnovio.videosplit

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Shared by requestPermissions and resultGranted, so results for other requests are ignored.
 */
private const val REQUEST_CODE = 10

private val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * Asks for, and checks, read and write access to external storage, where the parts are saved.
 */
class PermissionsDelegate(private val activity: Activity) {

    fun hasStoragePermission(): Boolean = STORAGE_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions() {
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, REQUEST_CODE)
    }

    // An empty grantResults, as when the request is interrupted, counts as refused.
    fun resultGranted(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        requestCode == REQUEST_CODE && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
