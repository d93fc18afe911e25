/*
 * Drives MainActivity through Robolectric as a user would: granting or refusing storage access,
 * picking a video from the gallery, splitting it, starting over, rating and sharing. Before each
 * test, setUp copies the 40-second test video into a temp folder, marks external storage mounted,
 * registers a content provider for the media store authority that answers every query with that
 * file's path, and only then builds the activity. The helpers are meant to be chained in order:
 * pickVideo grants access, taps the open button and answers the gallery chooser. split needs a
 * picked video and polls the main looper until the screen shows the result.
 */
package com.alnovio.videosplit

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The same two permissions, in the same order, that PermissionsDelegate requests; the
     * permission test compares the requested list against this array.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * The media store provider hands out this path, so overwriting this file changes what the app
     * later cuts.
     */
    private val video = File(RuntimeEnvironment.getTempDirectory().create("gallery").toFile(), "video.mp4")
    /**
     * A getter rather than a stored value, so it reads the external storage directory at each use;
     * parts land in numbered subfolders such as Video 1.
     */
    private val appFolder get() = File(Environment.getExternalStorageDirectory(), "Video Cutter For WhatsApp")
    /**
     * Its authority sends the query to MediaStoreProvider, which ignores the rest of the uri, so
     * this resolves to the test video.
     */
    private val pickedVideo = Uri.parse("content://media/external/video/media/7")
    private lateinit var activity: MainActivity

    /** The media store, as far as the app reads it: every video uri resolves to the test video. */
    class MediaStoreProvider(private val path: String) : ContentProvider() {
        override fun onCreate() = true
        /**
         * The one value in the row fills a single projected column; selection, args and sort order
         * are ignored.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf(path)) }
        /**
         * Only query is backed; the other members return null or zero.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun setUp() {
        // Both streams are closed by use, so the file is complete before the activity can read it;
        // the !! fails setUp at once if the resource is not on the test classpath.
        javaClass.getResourceAsStream("/video_40s.mp4")!!.use { input -> video.outputStream().use { input.copyTo(it) } }
        // Mounted here so the split can write; one test later unmounts it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registered before the activity is built, so every media store query the activity makes
        // reaches this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreProvider(video.path))
        // setup() takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads from the current activity field, so after a test replaces activity, it finds views in
     * the new one.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Grants both permissions at the application level, so later permission checks see them as
     * granted; it does not answer a request already made, so the permission test also calls
     * onRequestPermissionsResult.
     */
    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)

    /**
     * Runs every task queued on the main looper that is due now, such as work posted back from the
     * cutting thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun galleryOpened(): Intent? = shadowOf(activity).nextStartedActivityForResult?.let {
        assertEquals(MainActivity.REQUEST_CODE_VIDEO, it.requestCode)
        val pick = it.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("video/*", pick.type)
        it.intent
    }

    /** Answers the open gallery chooser, as the user's pick (or cancel) would. */
    private fun returnFromGallery(uri: Uri? = pickedVideo, result: Int = Activity.RESULT_OK) =
        shadowOf(activity).receiveResult(galleryOpened()!!, result, Intent().setData(uri))

    /**
     * The arguments pass straight through, so pickVideo(result = RESULT_CANCELED) plays a
     * cancelled pick, and a uri with another authority plays an unreadable one.
     */
    private fun pickVideo(uri: Uri? = pickedVideo, result: Int = Activity.RESULT_OK) {
        grantStorage()
        view<View>(R.id.open_video_btn).performClick()
        returnFromGallery(uri, result)
    }

    /**
     * done defaults to the share button showing, which the tests expect once the parts are
     * written; a test that expects failure passes its own condition.
     */
    private fun split(done: () -> Boolean = { view<View>(R.id.share_btn).visibility == View.VISIBLE }) {
        val preview = view<VideoView>(R.id.selected_video_preview)
        // Set to 40 000 ms, the test video's length, before the tap, so the preview reports the
        // same length as the file.
        shadowOf(preview).setDuration(40_000)
        view<View>(R.id.split_btn).performClick()
        // The cut runs on worker threads, so the loop sleeps and drains the main looper until done
        // holds, and fails after 30 seconds of wall time rather than hanging.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("split did not finish", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Lists the part files in name order and gives each first track's length as duration divided
     * by timescale, in seconds. The names sort as strings, so 10.mp4 would come before 2.mp4; the
     * tests here make at most three parts.
     */
    private fun partSeconds(folder: String) = File(appFolder, folder).list()!!.sorted().map { name ->
        MovieCreator.build(File(appFolder, "$folder/$name").path).tracks[0].let { it.duration / it.trackMetaData.timescale.toDouble() }
    }

    /**
     * The analytics class in this build logs each event as its name followed by its params under
     * this tag, so this is true once an event whose name starts with show_ad has been logged.
     */
    private fun adShown() = ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("show_ad") }

    @Test
    fun startShowsPurposeWithDefaultCutTimeAndRateLink() {
        // 15 is the cut time expected when nothing is saved, formatted into the app_purpose
        // string.
        assertEquals(activity.getString(R.string.app_purpose, 15), view<TextView>(R.id.purpose_tv).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.rate_us_tv).visibility)
        // isShown also needs every parent to be visible, unlike a visibility check alone.
        assertTrue(view<View>(R.id.open_video_btn).isShown)
        assertFalse(view<View>(R.id.selected_video_ll).isShown)
    }

    @Test
    fun pickAsksForPermissionThenShowsThePreview() {
        // Access is not granted yet, so the tap first shows the app's own dialog; allow_btn leads
        // on to the system request.
        view<View>(R.id.open_video_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.allow_btn).performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(activity).lastRequestedPermission
        // 10 is the request code PermissionsDelegate uses for storage.
        assertEquals(10, request.requestCode)
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        // Taken off the queue so that galleryOpened sees only what comes after it; the gallery
        // must not open before access is granted.
        shadowOf(activity).nextStartedActivityForResult // the system's permission screen
        assertNull(galleryOpened())

        // Granted before the callback so that later permission checks also pass.
        grantStorage()
        // 0 equals PERMISSION_GRANTED, so both entries pass resultGranted's all-granted check.
        activity.onRequestPermissionsResult(request.requestCode, storage, intArrayOf(0, 0))
        returnFromGallery()
        assertEquals(View.VISIBLE, view<View>(R.id.selected_video_ll).visibility)
        assertEquals(View.GONE, view<View>(R.id.add_photo_rl).visibility)
        assertEquals(video.path, shadowOf(view<VideoView>(R.id.selected_video_preview)).videoPath)
    }

    @Test
    fun deniedPermissionOpensNoGallery() {
        view<View>(R.id.open_video_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.allow_btn).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // One denied entry is enough to fail, because resultGranted needs every entry granted.
        activity.onRequestPermissionsResult(request.requestCode, storage, intArrayOf(PackageManager.PERMISSION_DENIED, 0))
        shadowOf(activity).nextStartedActivityForResult // the system's permission screen
        assertNull(galleryOpened())
    }

    @Test
    fun unreadablePickGivesToastAndCancelledPickChangesNothing() {
        // A cancelled pick must keep the placeholder and show no toast.
        pickVideo(result = Activity.RESULT_CANCELED)
        assertEquals(View.VISIBLE, view<View>(R.id.add_photo_rl).visibility)
        assertNull(ShadowToast.getLatestToast())

        // No provider serves this authority, so reading fails, a toast is shown and the
        // placeholder stays.
        pickVideo(Uri.parse("content://com.example.nowhere/7"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry there was an error reading this file"))
        assertEquals(View.VISIBLE, view<View>(R.id.add_photo_rl).visibility)
    }

    @Test
    fun newVideoWarnsBeforeResettingTheScreen() {
        grantStorage()
        // With nothing picked yet, menu_new opens the gallery at once, without a warning.
        shadowOf(activity).clickMenuItem(R.id.menu_new)
        galleryOpened()!!

        pickVideo()
        split()
        shadowOf(activity).clickMenuItem(R.id.menu_new)
        // After a split, menu_new warns first: negative keeps the parts and the share button, and
        // positive resets the screen and opens the gallery.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.warning_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith(activity.getString(R.string.warning_message)))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, view<View>(R.id.share_btn).visibility)
        assertNull(galleryOpened())

        shadowOf(activity).clickMenuItem(R.id.menu_new)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(View.VISIBLE, view<View>(R.id.add_photo_rl).visibility)
        assertEquals(View.GONE, view<View>(R.id.selected_video_ll).visibility)
        assertEquals(View.GONE, view<View>(R.id.share_btn).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.split_btn).visibility)
        galleryOpened()!!
    }

    @Test
    fun rateLinkOpensStoreAndIsNotOfferedAgain() {
        val rateUs = view<TextView>(R.id.rate_us_tv)
        // The touch goes through dispatchTouchEvent rather than performClick, at a point just
        // inside the padding, so it lands on the text itself.
        val x = rateUs.totalPaddingLeft + 2f
        val y = rateUs.totalPaddingTop + 2f
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            rateUs.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.alnovio.videosplit", opened.dataString)
        assertEquals(View.GONE, rateUs.visibility)

        // A fresh activity also hides the link, so the choice outlasts this instance.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, next.findViewById<View>(R.id.rate_us_tv).visibility)
    }

    @Test
    fun splitCutsTheVideoIntoPartsOfNSeconds() {
        pickVideo()
        split()
        // Worked case: 40 s cut at the default 15 s gives 15, 15 and 10. Each video track's cut
        // starts at the key frame at or before the start time, so the lengths may drift, within
        // the 0.6 s tolerance.
        val parts = partSeconds("Video 1")
        assertEquals(3, parts.size)
        listOf(15.0, 15.0, 10.0).zip(parts).forEach { (expected, actual) -> assertEquals(expected, actual, 0.6) }
        // The closed progress dialog is still the latest dialog, so its final texts can be read:
        // part 3 of 3, at 100%.
        val dialog = ShadowDialog.getLatestDialog()
        assertFalse(dialog.isShowing)
        assertEquals("Cutting video into 15 sec videos!", dialog.findViewById<TextView>(R.id.title_tv).text)
        assertEquals("3 of 3", dialog.findViewById<TextView>(R.id.msg_tv).text)
        assertEquals("100%", dialog.findViewById<TextView>(R.id.progress_tv).text)
        assertEquals(View.GONE, view<View>(R.id.split_btn).visibility)
        val stories = view<ViewGroup>(R.id.stories_progress)
        assertEquals(View.VISIBLE, stories.visibility)
        // One bar per part.
        assertEquals(3, stories.childCount)
    }

    @Test
    fun adIsShownFromTheSecondSplitOnIntoANewFolder() {
        pickVideo()
        split()
        // The first split logs no show_ad event; a reset and a second split into Video 2 must log
        // one.
        assertFalse(adShown())
        shadowOf(activity).clickMenuItem(R.id.menu_new)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the warning opens the gallery, so its result can be answered without tapping
        // open again.
        returnFromGallery()
        split()
        assertEquals(3, partSeconds("Video 2").size)
        assertTrue(adShown())
    }

    @Test
    fun splitUsesTheSavedCutTime() {
        // Saved first and then a new activity is built, since the old one has already read the
        // setting; 40 s at 20 s gives two parts.
        SharedPreferencesUtils.setParam(activity, SharedPreferencesUtils.MAX_CUT_TIME, 20)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pickVideo()
        split()
        assertEquals(2, partSeconds("Video 1").size)
    }

    @Test
    fun splitKeepsAnEarlierFolderThatHasTheNextNumber() {
        // With Video 2 already present, the next folder number comes after it, so the parts go to
        // Video 3 and this file stays as it was.
        val earlier = File(appFolder, "Video 2/1.mp4").apply { parentFile!!.mkdirs(); writeText("earlier part") }
        pickVideo()
        split()
        assertEquals("earlier part", earlier.readText())
        assertEquals(3, partSeconds("Video 3").size)
    }

    @Test
    fun splitWithoutWritableStorageMakesNoFolder() {
        pickVideo()
        // Unmounted after the pick, so only the split finds storage not writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        view<View>(R.id.split_btn).performClick()
        assertEquals("External storage not writable", ShadowToast.getTextOfLatestToast())
        assertFalse(appFolder.exists())
    }

    @Test
    fun splitThatCannotCutClosesTheDialogAndSaysSo() {
        pickVideo()
        // Overwriting the file the provider points to makes the cut fail, so the loop waits for
        // the dialog to close rather than for the share button.
        video.writeText("not a video")
        split { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry there was an error cutting this video"))
        assertEquals(View.VISIBLE, view<View>(R.id.split_btn).visibility)
        assertEquals(View.GONE, view<View>(R.id.share_btn).visibility)
    }

    @Test
    fun shareSendsEveryPartInOrderToWhatsAppWhenInstalled() {
        pickVideo()
        split()
        view<View>(R.id.share_btn).performClick()
        var sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("video/*", sent.type)
        // No package is set while com.whatsapp is not installed, so the send is not tied to any
        // one app.
        assertNull(sent.`package`)
        val uris = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uris come from the app's file provider under the parts path, with the space in Video
        // 1 encoded as %20, in part order 1 to 3.
        assertEquals((1..3).map { "content://com.alnovio.videosplit.fileprovider/parts/Video%201/$it.mp4" }, uris.map { it.toString() })

        // Once that package is installed, the same tap aims the intent at it.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        view<View>(R.id.share_btn).performClick()
        sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
    }

    @Test
    fun previewPlaybackDrivesTheStoriesBar() {
        pickVideo()
        split()
        val preview = view<VideoView>(R.id.selected_video_preview)
        val firstBar = view<ViewGroup>(R.id.stories_progress).getChildAt(0) as ProgressBar
        val play = view<View>(R.id.play_button)
        val looper = shadowOf(Looper.getMainLooper())

        // Tapping the preview toggles playback; the first bar moves while it plays and holds still
        // while it is paused.
        preview.performClick()
        assertTrue(preview.isPlaying)
        assertEquals(View.GONE, play.visibility)
        // idleFor advances the looper clock, which runs the bar's ticks posted every 50 ms.
        looper.idleFor(Duration.ofSeconds(3))
        val played = firstBar.progress
        assertTrue(played > 0)

        preview.performClick()
        assertFalse(preview.isPlaying)
        assertEquals(View.VISIBLE, play.visibility)
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(played, firstBar.progress)

        // After the seek, playback resumes, and the bar must go past the value it held while
        // paused.
        preview.seekTo(3000)
        preview.performClick()
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(firstBar.progress > played)

        // The completion listener is called directly, as the end of playback would call it; it
        // must show the play button again and reset the first bar to zero.
        shadowOf(preview).onCompletionListener.onCompletion(null)
        assertEquals(View.VISIBLE, play.visibility)
        assertEquals(0, (view<ViewGroup>(R.id.stories_progress).getChildAt(0) as ProgressBar).progress)
    }
}
