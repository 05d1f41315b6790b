package ru.selvelin.librum.updates

/** One release from the update manifest; apkUrl is absolute (resolved against the manifest URL). */
data class UpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val size: Long,
    val sha256: String,
)
