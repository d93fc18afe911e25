/*
 * Checks the cut time setting end to end: the main menu opens SettingsActivity, the plus and minus
 * buttons change the number shown, save stores it, and the main screen shows the new value after a
 * pause and resume. The second test checks that minus stops at 1 and that leaving without saving
 * keeps the stored value.
 */
package com.alnovio.videosplit

import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Extension helpers on SettingsActivity keep each step of a test to one call.
     */
    private fun SettingsActivity.time() = findViewById<TextView>(R.id.time_tv).text.toString()

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun savedCutTimeReachesTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings)
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component!!.className)

        // Built from the intent the main screen started, as the system would build it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, opened).setup().get()
        assertEquals("15", settings.time())
        settings.click(R.id.plus_btn)
        settings.click(R.id.plus_btn)
        // 15 plus two taps.
        assertEquals("17", settings.time())
        settings.click(R.id.save_btn)
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast())
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)

        // The pause and resume let the main screen read the saved time again, so the text shows
        // 17.
        main.pause().resume()
        assertEquals(main.get().getString(R.string.app_purpose, 17), main.get().findViewById<TextView>(R.id.purpose_tv).text.toString())
    }

    @Test
    fun minusStopsAtOneAndUnsavedChangesAreDropped() {
        // An activity that is only built, never set up, serves as the context, so the stored 2 is
        // in place before any screen reads it.
        SharedPreferencesUtils.setParam(Robolectric.buildActivity(SettingsActivity::class.java).get(), SharedPreferencesUtils.MAX_CUT_TIME, 2)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // From 2, the first tap gives 1 and the next two taps stay at 1.
        repeat(3) { settings.click(R.id.minus_btn) }
        assertEquals("1", settings.time())
        shadowOf(settings).clickMenuItem(android.R.id.home)

        // A new screen shows 2, since the 1 was never saved.
        assertEquals("2", Robolectric.buildActivity(SettingsActivity::class.java).setup().get().time())
    }
}
