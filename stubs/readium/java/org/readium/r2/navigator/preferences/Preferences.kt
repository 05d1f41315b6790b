// Stand-in for Readium's navigator preference types, written for this app: plain values the app passes.
package org.readium.r2.navigator.preferences

data class Color(val int: Int)

data class FontFamily(val name: String) {
    companion object {
        val SERIF = FontFamily("serif")
        val SANS_SERIF = FontFamily("sans-serif")
    }
}

enum class ColumnCount { ONE, TWO }

enum class ReadingProgression { LTR, RTL }

enum class Spread { NEVER, ALWAYS }

enum class TextAlign { LEFT, JUSTIFY }

enum class Theme { LIGHT, DARK, SEPIA }
