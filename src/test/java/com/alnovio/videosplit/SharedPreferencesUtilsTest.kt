/*
 * Writes one value of each supported type under its own key, then reads each back with a default
 * of the same type. It also checks that a missing key returns the given default for every type.
 * The long 7 000 000 000 is outside Int range, so it only matches if it is stored and read back as
 * a Long.
 */
package com.alnovio.videosplit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesUtilsTest {

    @Test
    fun eachTypeRoundTripsAndAMissingKeyGivesTheDefault() {
        val context = RuntimeEnvironment.getApplication()
        val values = listOf<Any>("text", 42, 7_000_000_000L, 1.5f, true)
        values.forEachIndexed { i, value -> SharedPreferencesUtils.setParam(context, "key$i", value) }
        val defaults = listOf<Any>("", 0, 0L, 0f, false)
        assertEquals(values, defaults.mapIndexed { i, default -> SharedPreferencesUtils.getParam(context, "key$i", default) })
        assertEquals(defaults, defaults.map { SharedPreferencesUtils.getParam(context, "missing", it) })
    }
}
