// Stand-in for Readium's Url, Try and URL helpers, written for this app from its own calls.
package org.readium.r2.shared.util

import android.net.Uri
import java.io.File
import java.net.URI

/** A URL or relative href; equal when the strings are equal. `Url(string)` gives null for an invalid string. */
class Url private constructor(private val uri: URI) {
    internal val resourceHref: String get() = toString().substringBefore('#')
    internal val fragment: String? get() = toString().substringAfter('#', "").takeIf { it.isNotEmpty() }

    override fun equals(other: Any?) = other is Url && other.toString() == toString()
    override fun hashCode() = toString().hashCode()
    override fun toString(): String = uri.toString()

    companion object {
        operator fun invoke(value: String): Url? =
            value.takeIf { it.isNotBlank() }?.let { runCatching { Url(URI(it)) }.getOrNull() }
    }
}

/** The message of a failed step. */
class ReadError(val message: String)

sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>()
    class Failure<out S, out F>(val value: F) : Try<S, F>()
}

fun Uri.toAbsoluteUrl(): Url? = if (scheme.isNullOrEmpty()) null else Url(toString())

/**
 * addTrailingSlash is ignored here, whereas Readium's version appends a trailing slash when it is
 * true.
 */
fun File.toUrl(addTrailingSlash: Boolean = false): Url = requireNotNull(Url(toURI().toString()))
