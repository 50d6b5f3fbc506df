package org.readium.r2.testapp

import android.content.Context
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.getPublication
import org.readium.r2.testapp.db.BooksDatabase
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class R2ReaderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val books = BooksDatabase(app).books
    /**
     * The same preference files the reader writes to.
     */
    private val bookMap = app.getSharedPreferences("org.readium.r2.bookmap", Context.MODE_PRIVATE)
    private val settings = app.getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE)

    @Test
    fun firstOpenStoresTheBookAndStartsTheReader() {
        val path = epubFile().path
        val reader = openReader(path, "eb-1", ReaderConfig(token = "t", isNightMode = true))!!.get()

        val book = books.listAll().single()
        // Values from the bundled test EPUB; ext keeps its dot and href is the path that was
        // opened.
        assertEquals(listOf("The Sea Journal", "Ada Marsh, Tom Reed", "urn:uuid:3f1c2a9e-book", ".epub", "eb-1", path),
                listOf(book.title, book.author, book.identifier, book.ext, book.ebookId, book.href))
        // The bookmap ties each ebookId to its stored row id.
        assertEquals(book.id, bookMap.getLong("eb-1", 0))
        // Saved as a string under the identifier plus "-publicationPort", never below 8080.
        assertTrue(settings.getString("urn:uuid:3f1c2a9e-book-publicationPort", null)!!.toInt() >= 8080)
        // Night mode is saved as appearance 2 before the reader opens.
        assertEquals(2, settings.getInt("appearance", 0))
        val local = book.copy(id = null, ebookId = null)
        // Without ebookId the path is the lookup, so two different paths make two rows.
        assertNotEquals(books.insert(local, false, true), books.insert(local.copy(href = "other.epub"), false, true))

        val intent = reader.intent
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(listOf(path, "book.epub", book.id, "eb-1", "eb-1"), listOf(intent.getStringExtra("publicationPath"),
                intent.getStringExtra("publicationFileName"), intent.getLongExtra("bookId", 0), intent.getStringExtra("ebookId"),
                intent.getParcelableExtra<ReaderConfig>("readerConfig")!!.ebookId))
        assertEquals("The Sea Journal", intent.getPublication().metadata.title)
        assertEquals("The Sea Journal", reader.title)
    }

    @Test
    fun reopenMissingFilesAndFilesThatAreNotEpubs() {
        // Reopening a moved file under the same ebookId keeps its row and rewrites the href.
        val first = openReader(epubFile().path, "eb-1")!!.get().intent.getLongExtra("bookId", 0)
        val moved = epubFile("moved.epub").path
        assertEquals(first, openReader(moved, "eb-1")!!.get().intent.getLongExtra("bookId", 0))
        assertEquals(moved, books.has(first).single().href)
        // The default config saves day mode, appearance 1.
        assertEquals(1, settings.getInt("appearance", 0))

        // With the bookmap empty, the row is still found through its ebookId lookup, and no second
        // row is added.
        bookMap.edit().clear().commit()
        assertEquals(first, openReader(moved, "eb-1")!!.get().intent.getLongExtra("bookId", 0))
        assertEquals(1, books.listAll().size)

        // A missing file starts no reader.
        assertNull(openReader(File(app.filesDir, "missing.epub").path, "eb-2"))
        // A file that is not an EPUB starts no reader and is kept on disk.
        val notEpub = File(app.filesDir, "notes.epub").apply { writeText("not a zip") }
        assertNull(openReader(notEpub.path, "eb-3"))
        assertTrue(notEpub.exists())
        assertEquals(1, books.listAll().size)
        // Failed opens add no bookmap entry.
        assertEquals(setOf("eb-1"), bookMap.all.keys)
        // Even under a known ebookId, a broken file opens nothing and is not deleted.
        assertNull(openReader(notEpub.path, "eb-1"))
        assertTrue(notEpub.exists())
    }
}
