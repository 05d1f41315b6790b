/*
 * Holds one image's id, media type and raw bytes.
 */
package ru.selvelin.librum.fb2

data class Fb2Image(
    val id: String,
    val mediaType: String,
    val bytes: ByteArray,
)
