/*
 * Reads and writes the language tag and builds contexts whose resources use it; LibrumText relies
 * on wrap and is reset when the tag changes.
 */
package ru.selvelin.librum.localization

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Keeps the chosen interface language. It is stored in SharedPreferences, which attachBaseContext
 * can read synchronously; null means the system language.
 */
object LanguageManager {
    private const val PREFERENCES = "librum_language"
    private const val KEY = "language"

    fun language(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null)

    /** A context whose resources use the chosen language; the system one is left as it is. */
    fun wrap(context: Context): Context {
        val tag = language(context) ?: return context
        // Works on a copy, so the source context's configuration is not changed.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(tag))
        return context.createConfigurationContext(configuration)
    }

    /** Stores the choice and recreates the activity so that it is shown at once. */
    fun setLanguage(activity: Activity, tag: String?) {
        // commit writes synchronously, so recreate sees the new value; a null tag removes the key,
        // which brings back the system language.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY, tag).commit()
        LibrumText.reset()
        activity.recreate()
    }
}
