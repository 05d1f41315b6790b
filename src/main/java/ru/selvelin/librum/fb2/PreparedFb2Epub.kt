/*
 * Bundles a file with a conversion plan visible only inside this module.
 */
package ru.selvelin.librum.fb2

import java.io.File

internal data class PreparedFb2Epub(
    val file: File,
    internal val plan: Fb2ConversionPlan,
)
