/*
 * Defines four reader colour themes. Each pairs the page background and text colours with four
 * colours for the bars: background, text, accent and track.
 */
package ru.selvelin.librum.data.model

/**
 * Every colour is held as a "#RRGGBB" hex string rather than a parsed colour value.
 */
enum class ReaderTheme(
    val pageBackground: String,
    val pageText: String,
    val barBackground: String,
    val barText: String,
    val barAccent: String,
    val barTrack: String
) {
    LIGHT(
        pageBackground = "#FFFFFF",
        pageText = "#20252A",
        barBackground = "#F1F3F4",
        barText = "#27313A",
        barAccent = "#465D70",
        barTrack = "#D9DEE2"
    ),
    PAPER(
        pageBackground = "#F4EAD6",
        pageText = "#30291F",
        barBackground = "#E8D9BD",
        barText = "#3A3023",
        barAccent = "#856544",
        barTrack = "#D7C3A0"
    ),
    SEPIA(
        pageBackground = "#DCC39B",
        pageText = "#442F1F",
        barBackground = "#C6A778",
        barText = "#3E2B1D",
        barAccent = "#714324",
        barTrack = "#AC895C"
    ),
    DARK(
        pageBackground = "#17191B",
        pageText = "#E8E5DE",
        barBackground = "#25282B",
        barText = "#E8E5DE",
        barAccent = "#D8BE91",
        barTrack = "#484C4E"
    )
}
