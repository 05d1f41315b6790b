package ru.selvelin.librum.fb2

import java.io.File

/**
 * The plan is internal, so code outside this module sees only the file.
 */
data class PreparedFb2Epub(
    val file: File,
    internal val plan: Fb2ConversionPlan,
)
