package com.alnovio.videosplit

import android.content.Context
import android.content.SharedPreferences

/**
 * The one preferences file that both setParam and getParam open.
 */
private const val FILE_NAME = "com.alnovio.Status_cutter_prefs"

/**
 * All access goes through one private preferences file, so setParam and getParam must use the same
 * file name.
 */
class SharedPreferencesUtils {
    companion object {
        const val MAX_CUT_TIME = "com.alnovio.max_cut_time_pref_key"
        const val FIRST_TIME_FLAG = "com.alnovio.first_time_pref_key"
        const val RATE_LINK_CLICKED = "com.alnovio.rate_link_click_pref_key"
        const val defaultTimeLimit = 15

        /**
         * Function to store a value in the SharedPreferences
         *
         * @param context Use it to get the SharedPreferences
         * @param key     Name of the key for reverence
         * @param object  Value or the object to be stored
         */
        fun setParam(context: Context, key: String?, `object`: Any) {
            // Kotlin boxes an Int passed as Any into java.lang.Integer, so the name is "Integer",
            // not "Int". Any type other than the five below is silently not stored.
            val dataType: String = `object`.javaClass.simpleName
            val preferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            when (dataType) {
                "String" -> {
                    editor.putString(key, `object` as String)
                }
                "Integer" -> {
                    editor.putInt(key, `object` as Int)
                }
                "Long" -> {
                    editor.putLong(key, `object` as Long)
                }
                "Float" -> {
                    editor.putFloat(key, `object` as Float)
                }
                "Boolean" -> {
                    editor.putBoolean(key, `object` as Boolean)
                }
            }
            // apply() commits to memory at once and writes to disk in the background, so this
            // returns before the write finishes. If the type was unsupported, the empty edit is
            // applied as a no-op.
            editor.apply()
        }

        /**
         * Function to get a value from the SharedPreferences
         *
         * @param context       Use it to get the SharedPreferences
         * @param key           Name of the key for reverence
         * @param defaultObject Default Object or value which must be returned if the value is not found
         * @return returns the data found from the SharedPreferences
         */
        fun getParam(context: Context, key: String?, defaultObject: Any): Any? {
            // The default's type picks the getter. If the key already holds a value of a different
            // type, that getter throws ClassCastException rather than returning the default.
            val dataType: String = defaultObject.javaClass.simpleName
            val preferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            when (dataType) {
                "String" -> {
                    return preferences.getString(key, defaultObject as String)
                }
                "Integer" -> {
                    return preferences.getInt(key, defaultObject as Int)
                }
                "Boolean" -> {
                    return preferences.getBoolean(key, defaultObject as Boolean)
                }
                "Float" -> {
                    return preferences.getFloat(key, defaultObject as Float)
                }
                "Long" -> {
                    return preferences.getLong(key, defaultObject as Long)
                }
            }
            // Reached only when the default's type is not one of the five above.
            return null
        }
    }
}
