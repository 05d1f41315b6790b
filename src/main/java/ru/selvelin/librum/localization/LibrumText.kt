/*
 * Caches one localized Resources built from the application context; initialize and reset both
 * drop it.
 */
package ru.selvelin.librum.localization

import android.content.Context
import android.content.res.Resources

/**
 * Texts by resource id in the language LanguageManager holds. The fallback is used when the id
 * has no text (or before initialize); arguments are applied with String.format in both cases.
 */
object LibrumText {
    private var appContext: Context? = null
    private var resources: Resources? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext ?: context
        resources = null
    }

    /** Drops the cached resources after the language changed. */
    internal fun reset() {
        resources = null
    }

    fun get(id: Int, fallback: String, vararg args: Any?): String {
        // Before initialize, localized() is null; a missing id throws inside runCatching. Both
        // cases end at the fallback.
        val text = runCatching { localized()?.getString(id) }.getOrNull() ?: fallback
        // A format error, such as too few arguments, returns the text unformatted; %1$d%% with 46
        // gives 46%.
        return if (args.isEmpty()) text else runCatching { text.format(*args) }.getOrDefault(text)
    }

    private fun localized(): Resources? {
        resources?.let { return it }
        val context = appContext ?: return null
        return LanguageManager.wrap(context).resources.also { resources = it }
    }
}
