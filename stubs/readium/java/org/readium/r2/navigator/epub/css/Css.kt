// Stand-in for Readium's CSS font types, written for this app: values for font-face declarations.
package org.readium.r2.navigator.epub.css

enum class FontStyle { NORMAL, ITALIC }

enum class FontWeight(val value: Int) { NORMAL(400), BOLD(700) }
