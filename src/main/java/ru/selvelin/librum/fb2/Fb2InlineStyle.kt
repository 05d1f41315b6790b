/*
 * Lists the two inline text styles, bold and italic.
 */
package ru.selvelin.librum.fb2

enum class Fb2InlineStyle { BOLD, ITALIC }
