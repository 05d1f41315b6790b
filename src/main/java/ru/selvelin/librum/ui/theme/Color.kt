package ru.selvelin.librum.ui.theme

import androidx.compose.ui.graphics.Color

// Базовые цвета приложения.
val LibrumInk = Color(0xFF17181A)        // почти-чёрный — текст и иконки
val LibrumPaper = Color(0xFFF7F3EC)      // тёплый бумажный тон
val LibrumRed = Color(0xFFFF2A2F)        // красный

// Палитра акцентов: светлый и тёмный вариант каждого.
val GraphiteLight = Color(0xFF34373B)
/**
 * Each ...Dark value is a pale tone for dark backgrounds, and each ...Light value is a deep tone
 * for light backgrounds.
 */
val GraphiteDark = Color(0xFFD8DADF)

val BlueLight = Color(0xFF315F9A)
val BlueDark = Color(0xFFA9C7FF)

val GreenLight = Color(0xFF416B4D)
val GreenDark = Color(0xFFA8D7B4)

val TealLight = Color(0xFF006B68)
val TealDark = Color(0xFF7BDAD4)

val AmberLight = Color(0xFF805600)
val AmberDark = Color(0xFFFFBA46)

val PurpleLight = Color(0xFF6B568E)
val PurpleDark = Color(0xFFD6BAFF)
