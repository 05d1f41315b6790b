/*
 * Turns raw font bytes into a ParsedSfntFont holding a display name, family, style, weight, italic
 * flag, file extension and MIME type. parse first checks the signature, then reads the table
 * directory into a tag-to-Table map and keeps only entries that fit inside the file. parseNames
 * decodes the supported name records and gives each one a score, and best picks the
 * highest-scoring value for a name ID. Weight and italic come from the OS/2 and head tables when
 * those are present, and otherwise from keywords in the style name.
 */
package ru.selvelin.librum.fonts

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import ru.selvelin.librum.R
import ru.selvelin.librum.localization.LibrumText

/**
 * Minimal SFNT (TTF/OTF) parser: reads the name, OS/2 and head tables to get the
 * family, style, weight and italic flag of a font. Offsets are bounds-checked against the file.
 */
internal object SfntFontParser {
    /**
     * Name IDs in use: 1 family, 2 subfamily, 4 full name, 16 typographic family, 17 typographic
     * subfamily; 16 and 17 take priority over 1 and 2 when present.
     */
    private val SUPPORTED_NAME_IDS = setOf(1, 2, 4, 16, 17)
    /**
     * If the JVM has no MacRoman charset, Mac-platform strings are decoded as ISO-8859-1 instead.
     */
    private val MAC_ROMAN = runCatching { Charset.forName("x-MacRoman") }.getOrDefault(Charsets.ISO_8859_1)

    fun parse(bytes: ByteArray): ParsedSfntFont {
        // Twelve bytes is the size of the offset-table header that comes before the table
        // directory.
        require(bytes.size >= 12) { LibrumText.get(R.string.librum_text_043, "Файл слишком мал для TTF/OTF") }
        val signature = bytes.copyOfRange(0, 4)
        val isTrueType = signature.contentEquals(byteArrayOf(0x00, 0x01, 0x00, 0x00))
        val isOpenType = String(signature, Charsets.US_ASCII) == "OTTO"
        require(isTrueType || isOpenType) {
            LibrumText.get(R.string.librum_text_044, "Поддерживаются только настоящие TTF и OTF")
        }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
        // numTables is stored at byte 4 of the header.
        val tableCount = buffer.uInt16(4)
        require(tableCount in 1..256) { LibrumText.get(R.string.librum_text_045, "Повреждённая таблица шрифта") }
        val tables = mutableMapOf<String, Table>()
        for (index in 0 until tableCount) {
            // Each directory record is 16 bytes after the 12-byte header, holding tag, checksum,
            // offset and length, so index 2 starts at 44.
            val offset = 12 + index * 16
            require(offset + 16 <= bytes.size) { LibrumText.get(R.string.librum_text_046, "Повреждённый каталог таблиц шрифта") }
            val tag = String(bytes, offset, 4, Charsets.US_ASCII)
            val tableOffset = buffer.uInt32(offset + 8)
            val tableLength = buffer.uInt32(offset + 12)
            // uInt32 returns -1 for values above Int.MAX_VALUE. Tables that are negative or out of
            // range are dropped and then behave as missing, and the subtraction form keeps the sum
            // from overflowing. A repeated tag overwrites the earlier entry.
            if (tableOffset >= 0 && tableLength >= 0 && tableOffset <= bytes.size && tableLength <= bytes.size - tableOffset) {
                tables[tag] = Table(tableOffset, tableLength)
            }
        }
        val names = parseNames(bytes, buffer, tables["name"])
        val family = names.best(16) ?: names.best(1)
            ?: throw IllegalStateException(LibrumText.get(R.string.librum_text_047, "В шрифте не найдено имя семейства"))
        val style = names.best(17) ?: names.best(2) ?: "Regular"
        // For example, "Inter" with "Regular" gives "Inter", and "Inter" with "Bold" gives "Inter
        // Bold".
        val fullName = names.best(4) ?: listOf(family, style).filterNot { it.equals("Regular", true) }.joinToString(" ").ifBlank { family }
        val os2 = tables["OS/2"]?.takeIf { it.length >= 6 }
        // usWeightClass sits at OS/2 offset 4 and is clamped to 1..1000.
        val os2Weight = os2?.let { buffer.uInt16(it.offset + 4).coerceIn(1, 1000) }
        val headTable = tables["head"]?.takeIf { it.length >= 46 }
        // macStyle is at head offset 44, and bit 1 (0x0002) marks italic.
        val headItalic = headTable?.let { (buffer.uInt16(it.offset + 44) and 0x0002) != 0 } ?: false
        val styleLower = style.lowercase()
        val italic = headItalic || styleLower.contains("italic") || styleLower.contains("oblique")
        val weight = os2Weight ?: if (styleLower.contains("bold")) 700 else 400
        return ParsedSfntFont(
            displayName = fullName.cleanName(),
            familyName = family.cleanName(),
            styleName = style.cleanName(),
            weight = weight,
            italic = italic,
            extension = if (isOpenType) "otf" else "ttf",
            mimeType = if (isOpenType) "font/otf" else "font/ttf"
        )
    }

    private fun parseNames(bytes: ByteArray, buffer: ByteBuffer, table: Table?): List<NameValue> {
        require(table != null && table.length >= 6) {
            LibrumText.get(R.string.librum_text_048, "В шрифте отсутствует таблица имён")
        }
        val count = buffer.uInt16(table.offset + 2)
        // The count is at offset +2 and the string storage offset at +4, both relative to the
        // start of the name table.
        val storageOffset = table.offset + buffer.uInt16(table.offset + 4)
        val records = mutableListOf<NameValue>()
        // At most 1024 records are read, each 12 bytes after the 6-byte header.
        for (index in 0 until count.coerceAtMost(1024)) {
            val record = table.offset + 6 + index * 12
            if (record + 12 > table.offset + table.length) break
            val platformId = buffer.uInt16(record)
            val languageId = buffer.uInt16(record + 4)
            val nameId = buffer.uInt16(record + 6)
            val length = buffer.uInt16(record + 8)
            val stringOffset = storageOffset + buffer.uInt16(record + 10)
            // Records with unsupported IDs, zero length or strings outside the file are skipped.
            if (nameId !in SUPPORTED_NAME_IDS || length <= 0 || stringOffset < table.offset || stringOffset > bytes.size || length > bytes.size - stringOffset) continue
            val charset = when (platformId) {
                0, 3 -> Charsets.UTF_16BE
                1 -> MAC_ROMAN
                else -> continue
            }
            val value = runCatching { String(bytes, stringOffset, length, charset) }.getOrNull()?.cleanName() ?: continue
            if (value.isBlank()) continue
            // Prefer Windows, then Unicode, then Mac records; US English gets a small bonus.
            val score = when (platformId) { 3 -> 300; 0 -> 200; else -> 100 } + if (languageId == 0x0409) 20 else 0
            records += NameValue(nameId, value, score)
        }
        return records
    }

    /**
     * Returns null when there is no record for the ID; on equal scores the earliest record wins.
     */
    private fun List<NameValue>.best(nameId: Int): String? =
        filter { it.nameId == nameId }.maxByOrNull { it.score }?.value

    /**
     * Control characters become spaces, runs of whitespace collapse to one space, and the result
     * is trimmed and cut to 120 characters.
     */
    private fun String.cleanName(): String =
        replace(Regex("[\\u0000-\\u001F\\u007F]"), " ").replace(Regex("\\s+"), " ").trim().take(120)

    private fun ByteBuffer.uInt16(offset: Int): Int = getShort(offset).toInt() and 0xFFFF

    private fun ByteBuffer.uInt32(offset: Int): Int {
        val value = getInt(offset).toLong() and 0xFFFFFFFFL
        return if (value <= Int.MAX_VALUE) value.toInt() else -1
    }

    private data class Table(val offset: Int, val length: Int)
    private data class NameValue(val nameId: Int, val value: String, val score: Int)
}
