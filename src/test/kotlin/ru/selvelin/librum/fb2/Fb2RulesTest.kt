package ru.selvelin.librum.fb2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.selvelin.librum.data.model.BookFormat

/** File types, FB2 parsing limits, chapter plans and stored FB2 positions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class Fb2RulesTest {
    @Test
    fun formatComesFromTheWholeSuffix() {
        assertEquals(BookFormat.FB2_ZIP, BookFormat.fromFileName("Book.FB2.zip"))
        assertEquals(BookFormat.ZIP, BookFormat.fromFileName("book.epub.zip"))
        assertEquals(BookFormat.EPUB, BookFormat.fromFileName("Book.Epub"))
        assertEquals(BookFormat.UNKNOWN, BookFormat.fromFileName("book.txt"))
    }

    @Test
    fun parserRefusesEmptyFilesAndDeclarations() {
        val empty = assertThrows(IllegalArgumentException::class.java) { Fb2Parser.parse(ByteArray(0)) }
        assertEquals("FB2-файл пуст", empty.message)
        val doctype = """<?xml version="1.0"?><!DOCTYPE x [<!ENTITY a "b">]><FictionBook/>""".toByteArray()
        val refused = assertThrows(IllegalArgumentException::class.java) { Fb2Parser.parse(doctype) }
        assertEquals("DOCTYPE и ENTITY запрещены в FB2", refused.message)
    }

    @Test
    fun chaptersSplitAtTitlesOnceLongEnoughAndBlocksMapToThem() {
        val long = "x".repeat(7_000)
        val blocks = listOf(
            Fb2Block(Fb2BlockKind.TITLE, "One", section = 0, paragraph = 0, level = 1),
            Fb2Block(Fb2BlockKind.PARAGRAPH, long, section = 0, paragraph = 1),
            Fb2Block(Fb2BlockKind.TITLE, "Two", section = 1, paragraph = 0, level = 1),
            Fb2Block(Fb2BlockKind.PARAGRAPH, "short", section = 1, paragraph = 1),
            Fb2Block(Fb2BlockKind.TITLE, "Too soon", section = 2, paragraph = 0, level = 1),
        )
        val plan = Fb2EpubConverter.plan(Fb2Document("Book", emptyList(), "ru", null, null, blocks, emptyMap(), emptyMap(), null))
        assertEquals(listOf(0, 2), plan.chapters.map { it.firstBlock })
        assertEquals(listOf("One", "Two"), plan.chapters.map { it.title })
        assertEquals(1, plan.chapterForBlock(4))
        assertEquals(0, plan.chapterForBlock(1))
    }

    @Test
    fun storedPositionsOfOtherTypesAreIgnored() {
        assertEquals(Fb2Position(2, 3, 40), Fb2Position.fromJson(Fb2Position(2, 3, 40).toJson()))
        assertNull(Fb2Position.fromJson("""{"href":"OEBPS/chapter-0000.xhtml"}"""))
        assertEquals(0, Fb2Position.fromJson("""{"type":"fb2","block":-5}""")!!.blockIndex)
    }
}
