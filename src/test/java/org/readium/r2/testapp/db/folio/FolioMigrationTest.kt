/*
 * Tests the migration of FolioReader highlights that opening the reader starts. Rows are written
 * straight into FolioReader.db, the reader is opened through openReader, and the main looper is
 * advanced by simulated seconds. The reader's highlights table and the Folio migrated flags are
 * then compared. The second test destroys the reader after one second and expects only one of the
 * two highlights to have been kept.
 */
package org.readium.r2.testapp.db.folio

import android.content.ContentValues
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.testapp.db.HighligtsDatabase
import org.readium.r2.testapp.epub.EpubActivity
import org.readium.r2.testapp.epubFile
import org.readium.r2.testapp.openReader
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FolioMigrationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val highlights = HighligtsDatabase(app).highlights

    /**
     * migrated is left to its column default of 0, so each row starts unmigrated.
     */
    private fun storeFolioHighlight(bookId: String, rangy: String, note: String?) {
        HighLightTable.FolioDatabase(app).writableDatabase.insert(HighLightTable.TABLE_NAME, null,
                ContentValues().apply { put("bookId", bookId); put("rangy", rangy); put("note", note) })
    }

    private fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun openingTheReaderMigratesTheBooksFolioHighlightsOnce() {
        storeFolioHighlight("7", "rangy:10-20", "see this")
        storeFolioHighlight("7", "rangy:30-40", null)
        // A row of another book, which must stay unmigrated.
        storeFolioHighlight("8", "rangy:1-5", null)
        val path = epubFile().path
        val reader = openReader(path, "7")!!
        runFor(3)

        val migrated = highlights.listAll()
        assertEquals(listOf("note" to "see this", "highlight" to ""), migrated.map { it.type to it.annotation })
        assertEquals(listOf("rangy:10-20", "rangy:30-40"),
                migrated.map { it.location.fragments.single() })
        val bookId = reader.get().intent.getLongExtra("bookId", 0)
        // distinct collapses both highlights into one triple: the reader's bookId, ebook id "7"
        // and synched false.
        assertEquals(listOf(listOf(bookId, "7", false)), migrated.map { listOf(it.bookID, it.ebookId, it.synched) }.distinct())
        assertEquals(2, migrated.map { it.highlightID }.distinct().size)
        assertEquals(listOf(true, true), HighLightTable.getAllHighlights("7", app).map { it.migrated() })
        assertFalse(HighLightTable.getAllHighlights("8", app).single().migrated())

        reader.pause().stop().destroy()
        // Reopening must add nothing, since both rows of book 7 are now flagged migrated.
        openReader(path, "7")
        runFor(3)
        assertEquals(2, highlights.listAll().size)
    }

    @Test
    fun closingTheReaderSkipsTheHighlightsStillScheduled() {
        storeFolioHighlight("7", "rangy:10-20", null)
        storeFolioHighlight("7", "rangy:30-40", null)
        val reader = openReader(epubFile().path, "7")!!
        runFor(1)
        reader.pause().stop().destroy()
        assertFalse(EpubActivity.isFolioSyncStarted())
        // Two more seconds with the flag now false must bring no second highlight.
        runFor(2)
        assertEquals(1, highlights.listAll().size)
    }
}
