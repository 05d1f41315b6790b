// Stand-in for Readium's cover service, written for this app: decodes the OPF's cover image.
package org.readium.r2.shared.publication.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.readium.r2.shared.publication.Publication

/** The cover-image item (or EPUB 2 `<meta name="cover">`) decoded with BitmapFactory, or null. */
fun Publication.cover(): Bitmap? =
    coverHref?.let { read(it) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
