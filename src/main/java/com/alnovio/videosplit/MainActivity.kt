/*
 * This activity lets the user pick a video from the media store, cut it into consecutive MP4
 * segments of at most a configured number of seconds, and share them together. A picker result
 * sets selectedVideoPath and shows the preview. The split button then picks a new numbered folder
 * and a segment count, and trimVideo encodes one segment at a time, with each completion starting
 * the next and adding its path to trimmedFilePaths. After the last segment the screen switches to
 * share mode, the stories bar is sized from those paths and an interstitial ad may be shown.
 * maxCutTime is reloaded from preferences on every resume, and storage permission is checked
 * through PermissionsDelegate before the picker opens.
 */
package com.alnovio.videosplit

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.daasuu.mp4compose.composer.Mp4Composer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File

import kotlin.math.ceil

import kotlinx.android.synthetic.main.activity_main.*

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

private const val PICK_IMAGE = 456
private val timeFormat: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss.SS")
private const val APP_DIRECTORY_NAME = "Video Cutter For WhatsApp"

class MainActivity : AppCompatActivity() {

    internal lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var permissionsDelegate: PermissionsDelegate
    /**
     * Empty until a pick resolves to a file path. showWarningDialog treats empty as "no video
     * chosen yet", and onResume only re-seeks the preview when it is set.
     */
    private var selectedVideoPath = "" // for choosing another video
    /**
     * Resolved once under the external storage root; each split writes a new "Video N" subfolder
     * inside it.
     */
    private val appRootDirectory = File(Environment.getExternalStorageDirectory(), APP_DIRECTORY_NAME)
    /**
     * Cleared at the start of each split and filled in segment order by trimVideo's completion
     * callback. The share intent and the stories bar both read it, so its size is the number of
     * finished segments.
     */
    internal val trimmedFilePaths = ArrayList<String>()
    internal lateinit var progressDialog: SplitProgress
    /**
     * Seconds per segment. It holds Int.MIN_VALUE only until onResume loads the stored value, and
     * onResume runs before any click can reach the split code.
     */
    private var maxCutTime = Int.MIN_VALUE

    companion object {
        const val IS_FIRST_TIME_PREF_KEY = "com.alnovio.first_time_pref_key"
        const val RATE_LINK_CLICKED_PREF_KEY = "com.alnovio.rate_link_click_pref_key"
        const val MAX_CUT_TIME_PREF_KEY = "com.alnovio.max_cut_time_pref_key"
        /**
         * Ties the picker started in openGallery to the check in onActivityResult.
         */
        const val REQUEST_CODE_VIDEO = 456
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        permissionsDelegate = PermissionsDelegate(this)
        progressDialog = SplitProgress(this@MainActivity)

        setUpRatingAsk()
        setUpListeners()
        setUpAds()

    }

    override fun onDestroy() {
        progressDialog.hide()
        stories_progress.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries an Intent is handled; a cancelled pick leaves the
        // screen as it was. If getPath yields null (no uri, no cursor or no data column), only the
        // toast is shown and the current selection is kept.
        if (requestCode == REQUEST_CODE_VIDEO && resultCode == RESULT_OK && data != null) {
            // get path to the selected video
            getPath(data.data)?.let {
                selectedVideoPath = it
                selected_video_ll.visibility = View.VISIBLE
                add_photo_rl.visibility = View.GONE
                selected_video_preview.setVideoPath(selectedVideoPath)
                // Seeking to 1 ms makes the view render a first frame as a still preview without
                // starting playback.
                selected_video_preview.seekTo(1)
            } ?: Toast.makeText(this@MainActivity, "Sorry there was an error reading this file. Please try again with another video.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // On return to the activity the preview is parked at 1 ms again, but only when a video is
        // loaded and shown.
        if (selected_video_preview.visibility == View.VISIBLE && selectedVideoPath.isNotEmpty()) {
            selected_video_preview.seekTo(1)
        }

        // Read on every resume so a limit changed in SettingsActivity applies as soon as the user
        // comes back. The cast expects the stored value to be an Int.
        val savedMaxCutTime = SharedPreferencesUtils.getParam(this, MAX_CUT_TIME_PREF_KEY, SharedPreferencesUtils.defaultTimeLimit) as Int
        maxCutTime = savedMaxCutTime
        purpose_tv.text = getString(R.string.app_purpose, savedMaxCutTime)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The picker opens only when the delegate reports the permission as granted; a denial
        // leaves the screen unchanged.
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            openGallery()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item is nullable; a null item matches neither id and falls through to super.
        if (item?.itemId == R.id.menu_new) {
            showWarningDialog()
            return true
        }
        if (item?.itemId == R.id.menu_settings) {
            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpListeners() {
        open_video_btn.setOnClickListener {
            openGallery()
        }

        split_btn.setOnClickListener {
            firebaseAnalytics.logEvent("split_button_click", null)

            // reset the trimmed file paths
            trimmedFilePaths.clear()

            if (isExternalStorageWritable()) {
                if (!appRootDirectory.exists()) {
                    appRootDirectory.mkdirs()
                }
                // The folder number is one more than the current entry count, e.g. two existing
                // entries give "Video 3"; while that folder exists, the next number is taken.
                var folderNumber = appRootDirectory.listFiles().size + 1
                while (File(appRootDirectory, "Video $folderNumber").exists()) folderNumber++
                val folderName =  "Video $folderNumber"
                // The view reports milliseconds, and integer division drops the fraction: 40500 ms
                // becomes 40 s.
                val videoTotalDuration = selected_video_preview.duration / 1000

                // Rounding up gives a shorter remainder its own segment: 40 s with a 15 s limit
                // gives ceil(2.67) = 3 segments, while exactly 30 s gives 2.
                val fullCuts = ceil(videoTotalDuration.toDouble() / maxCutTime.toDouble()).toInt()
                Log.d("VideoSplit", "name: $folderName  duration: $videoTotalDuration  split number: $fullCuts")

                // Only iteration 0 is started here; every later segment is started from the
                // previous segment's completion callback, not from a loop.
                trimVideo(folderName, videoTotalDuration, fullCuts, 0)
            } else {
                Toast.makeText(this@MainActivity, "External storage not writable", Toast.LENGTH_LONG).show()
            }
        }

        share_btn.setOnClickListener {
            firebaseAnalytics.logEvent("share_button_click", null)

            val sendIntent = Intent()
            // ACTION_SEND_MULTIPLE with a list under EXTRA_STREAM hands all segments to the
            // receiving app in one intent.
            sendIntent.action = Intent.ACTION_SEND_MULTIPLE
            sendIntent.type = "video/*"


            val fileUris = ArrayList<Uri>()
            for (filePath in trimmedFilePaths) {
                val file = File(filePath)
                // getUriForFile needs a provider registered under this authority whose paths cover
                // the app folder, otherwise it throws.
                val fileUri = FileProvider.getUriForFile(this@MainActivity, applicationContext.packageName + ".fileprovider", file)
                fileUris.add(fileUri)
            }

            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)

            // When com.whatsapp is installed the intent is limited to that package. Otherwise any
            // app accepting video can take it, and the absence is logged.
            if (isWhatsAppInstalled()) {
                sendIntent.`package` = "com.whatsapp"
            } else {
                firebaseAnalytics.logEvent("no_whatsapp_installed", null)
            }

            startActivity(sendIntent)
        }

        selected_video_preview.setOnClickListener {
            // A tap toggles playback. The stories bar follows only while it is visible, which is
            // after a split.
            if (selected_video_preview.isPlaying) {
                selected_video_preview.pause()
                if (stories_progress.visibility == View.VISIBLE) stories_progress.pause()
                play_button.visibility = View.VISIBLE
            } else {
                selected_video_preview.start()
                if (stories_progress.visibility == View.VISIBLE) {
                    // Because the preview is parked at 1 ms, a position above 1 means playback had
                    // already advanced, so the bar resumes; at 0 or 1 it starts again from the
                    // first story.
                    if (selected_video_preview.currentPosition > 1) {
                        // video is playing from middle
                        stories_progress.resume()
                    } else {
                        // video is playing from beginning
                        stories_progress.startStories()
                    }
                }
                play_button.visibility = View.GONE
            }
        }

        // When playback ends, the bar is given its count and per-story duration again before the
        // next tap starts it.
        selected_video_preview.setOnCompletionListener {
            play_button.visibility = View.VISIBLE
            stories_progress.setStoriesCount(trimmedFilePaths.size)
            // One story per segment, each maxCutTime seconds in milliseconds: a limit of 15 gives
            // 15000.
            stories_progress.setStoryDuration(maxCutTime * 1000L)
        }

    }

    private fun setUpRatingAsk() {
        // The rate prompt stays until its link has been clicked once; the flag is stored, so later
        // launches hide it.
        val rateLinkClicked= SharedPreferencesUtils.getParam(this, RATE_LINK_CLICKED_PREF_KEY, false) as Boolean
        if (!rateLinkClicked) {
            val movementMethod = BetterLinkMovementMethod.linkifyHtml(rate_us_tv)
            movementMethod.setOnLinkClickListener { textView, link ->
                gotoPlayStore(link)
                firebaseAnalytics.logEvent("rate_link_clicked", null)
                textView.visibility = View.GONE
                SharedPreferencesUtils.setParam(this@MainActivity, RATE_LINK_CLICKED_PREF_KEY, true)
                // Returning true tells the movement method that the click was handled.
                true
            }
        } else {
            rate_us_tv.visibility = View.GONE
        }
    }

    private fun gotoPlayStore(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun setUpAds() {
        MobileAds.initialize(this)

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        // An interstitial can be shown once per load, so closing it starts a new load for the next
        // showAd call.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
    }

    private fun isFirstTime(): Boolean {
        // Defaults to true when the key is absent, so a fresh install counts as the first time.
        return SharedPreferencesUtils.getParam(this, IS_FIRST_TIME_PREF_KEY, true) as Boolean
    }

    private fun setRepeatingCustomer() {
        if (isFirstTime()) SharedPreferencesUtils.setParam(this, IS_FIRST_TIME_PREF_KEY, false)
    }

    private fun showWarningDialog() {
        // With no video chosen there is nothing to lose, so the picker opens without the warning.
        if (selectedVideoPath.isEmpty()) {
            openGallery() // 1st time so dont show the dialog
        } else {
            AlertDialog.Builder(this).setTitle(getString(R.string.warning_title))
                .setMessage(getString(R.string.warning_message) + " \"$APP_DIRECTORY_NAME\".")
                .setPositiveButton("Continue") { di, _ ->
                    di.dismiss()
                    // The layout goes back to the empty picker state before the picker opens.
                    // selectedVideoPath is replaced by the next pick, and trimmedFilePaths is
                    // cleared by the next split.
                    resetUI()
                    openGallery()
                }
                .setNegativeButton("Cancel") { di, _ ->
                    di.dismiss()
                }
                .show()
        }
    }

    private fun resetUI() {
        add_photo_rl.visibility = View.VISIBLE
        selected_video_ll.visibility = View.GONE
        stories_progress.visibility = View.GONE
        split_btn.visibility = View.VISIBLE
        share_btn.visibility = View.GONE
    }

    private fun openGallery() {
        // Without permission an explanation dialog is shown first. The picker then opens from
        // onRequestPermissionsResult once access is granted.
        if (permissionsDelegate.hasStoragePermission()) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            intent.type = "video/*"
            // The chooser wraps the pick intent, and the result still arrives under
            // REQUEST_CODE_VIDEO.
            startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_CODE_VIDEO)
        } else {
            requestPermissionDialog()
        }
    }

    // show an explanation that we need storage read write permissions
    private fun requestPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.permission_dialog, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.show()
        val allowButton = dialogView.findViewById<Button>(R.id.allow_btn)
        allowButton.setOnClickListener {
            alertDialog.dismiss()
            // The system result of this request comes back in onRequestPermissionsResult.
            permissionsDelegate.requestPermissions()
        }
    }

    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        // Only MEDIA_MOUNTED counts as writable; storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED == state
    }

    private fun isWhatsAppInstalled(): Boolean {
        val pm = packageManager
        var app_installed: Boolean
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line means the package is installed.
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }

        return app_installed
    }

    /**
     * a function that trims a video
     * */
    internal fun trimVideo(folderName: String, duration: Int, splitCount: Int, iteration: Int) {
        // Segments are maxCutTime seconds long, in milliseconds. The 0L + makes the value a
        // Long. With maxCutTime 15 and duration 40: iteration 0 is 0–15000, iteration 1 is
        // 15000–30000.
        val start = 0L + iteration * maxCutTime * 1000
        // The last segment ends at the full duration: 15000 + (40 - 15) * 1000 = 40000 ms. Every
        // other segment ends at (iteration + 1) * maxCutTime * 1000.
        val end = if (iteration == (splitCount - 1)) {
            // With a single segment (splitCount 1) this branch covers the whole video, from 0 to
            // duration * 1000 ms.
            0L + maxCutTime * 1000 + (duration - maxCutTime) * 1000
        } else {
            0L + maxCutTime * 1000 + (maxCutTime * iteration) * 1000
        }
        val trimmedFile = File(appRootDirectory, folderName)
        if (!trimmedFile.exists()) {
            trimmedFile.mkdirs()
        }

        // Segments are named by position, 1.mp4, 2.mp4 and so on, inside the folder chosen for
        // this split.
        val destination = trimmedFile.path + "/${iteration + 1}.mp4"
        // The dialog is refreshed for every segment, with a counter such as "2 of 3" and progress
        // reset to 0.
        progressDialog.show()
        progressDialog.setTitle("Cutting video into $maxCutTime sec videos!")
        progressDialog.setMsg("${iteration + 1} of $splitCount")
        progressDialog.setProgress(0)

        Mp4Composer(selectedVideoPath, destination).trim(start, end).listener(object : Mp4Composer.Listener {
            override fun onCanceled() {}

            override fun onCompleted() {
                // A path is added only after its encode completes, so the list holds finished
                // segments in order.
                trimmedFilePaths.add(destination)
                // The next segment starts only from this callback, so at most one encode runs at a
                // time and the segments finish in order.
                if ((iteration + 1) < splitCount) {
                    trimVideo(folderName, duration, splitCount, iteration + 1)
                } else {
                    // runOnUiThread makes the view and dialog changes run on the main thread,
                    // whichever thread delivers the callback.
                    runOnUiThread {
                        showAfterSplitUI()
                        progressDialog.hide()
                        showAd()
                        firebaseAnalytics.logEvent("video_trimmed", null)
                    }
                }
            }

            // A failed segment ends the split: the dialog closes and the user is told, so the
            // split can be tried again.
            override fun onFailed(exception: Exception?) {
                runOnUiThread {
                    progressDialog.hide()
                    Toast.makeText(this@MainActivity, "Sorry there was an error cutting this video. Please try again.", Toast.LENGTH_LONG).show()
                }
            }

            override fun onProgress(progress: Double) {
                // Progress arrives as a fraction and is shown as a percentage: 0.42 becomes 42.
                progressDialog.setProgress((progress * 100).toInt())
            }
        }).start()
    }

    internal fun showAd() {
        // isFirstTime is checked before setRepeatingCustomer clears it, so the first completed
        // split never shows an ad and later ones do when an ad is loaded.
        if (mInterstitialAd.isLoaded && !isFirstTime()) { // ad from 2nd time onward
            firebaseAnalytics.logEvent("show_ad", null)
            mInterstitialAd.show()
        }
        setRepeatingCustomer()
    }

    private fun getPath(uri: Uri?): String? {
        if (uri == null) {
            // TODO perform some logging or show user feedback
            return null
        }
        // look up the file path in the media store
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // The Images DATA constant names the same shared media data column, so the query also
        // applies to video rows.
        val cursor = contentResolver.query(uri, projection, null, null, null)
        if (cursor != null) {
            try {
                val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                // The path is taken from the first row of the result.
                val filePath = cursor.getString(column_index)
                return filePath
            } catch (e: IllegalArgumentException) {
                // the provider has no data column, so there is no path to read
                return null
            } finally {
                // The finally block closes the cursor on both the success and the missing-column
                // return paths.
                cursor.close()
            }
        }
        // A null cursor means the resolver could not query the uri, so there is no path.
        return null
    }

    /**
     * After a split the share button replaces split, the bar shows one story per segment, and the
     * preview goes back to its first frame.
     */
    internal fun showAfterSplitUI() {
        changeButtonToShare()
        stories_progress.visibility = View.VISIBLE
        stories_progress.setStoriesCount(trimmedFilePaths.size)
        stories_progress.setStoryDuration(maxCutTime*1000L)
        selected_video_preview.seekTo(1)
    }

    private fun changeButtonToShare() {
        share_btn.visibility = View.VISIBLE
        split_btn.visibility = View.GONE
    }
}
