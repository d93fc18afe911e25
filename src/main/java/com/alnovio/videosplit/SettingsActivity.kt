/*
 * Lets the user adjust a whole-number split duration and save it. onCreate loads the stored value,
 * or 15 when none is stored, into timeLimit. The plus and minus buttons change timeLimit and
 * redraw the text view. Only the save button writes it back to preferences and logs an analytics
 * event, so leaving without saving drops the change.
 */
package com.alnovio.videosplit

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alnovio.videosplit.SharedPreferencesUtils.Companion.getParam
import com.alnovio.videosplit.SharedPreferencesUtils.Companion.setParam
import com.google.firebase.analytics.FirebaseAnalytics

class SettingsActivity: AppCompatActivity() {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Holds the duration being edited; onCreate replaces this initial value before any view shows
     * it.
     */
    private var timeLimit = Integer.MAX_VALUE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The Int default selects the Integer branch of getParam, which never returns null, so the
        // cast holds.
        timeLimit = getParam(
            this,
            SharedPreferencesUtils.MAX_CUT_TIME,
            SharedPreferencesUtils.defaultTimeLimit
        ) as Int

        updateTime()

        setUpListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled like the
        // back button.
        if (item!!.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun updateTime() {
        findViewById<TextView>(R.id.time_tv).text = timeLimit.toString()
    }

    private fun setUpListeners() {
        findViewById<ImageButton>(R.id.plus_btn).setOnClickListener {
            timeLimit++
            updateTime()
        }

        findViewById<ImageButton>(R.id.minus_btn).setOnClickListener {
            // Keeps the duration at 1 or more, so the saved value is never zero or negative.
            if (timeLimit == 1)
                return@setOnClickListener

            timeLimit--
            updateTime()
        }

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            val params = Bundle()
            params.putInt("split_duration", timeLimit)
            firebaseAnalytics.logEvent("duration_change", params)

            setParam(this, SharedPreferencesUtils.MAX_CUT_TIME, timeLimit)
            Toast.makeText(this, "Saved.", Toast.LENGTH_LONG).show()
        }
    }
}
