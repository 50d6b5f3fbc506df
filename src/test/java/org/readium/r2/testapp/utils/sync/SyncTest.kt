/*
 * Tests syncing of bookmarks and highlights against the SyncServer that each test instance starts
 * and @After stops. Locally stored unsynched marks must be posted once a reader opens and then
 * flagged synched. The server's marks for the opened ebook must be stored locally, and a second
 * opening must double nothing. It also checks that nothing is sent without an active network, and
 * calls syncNetworkHelper directly for deletes and a screenshot event.
 */
package org.readium.r2.testapp.utils.sync

import android.net.ConnectivityManager
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.readium.r2.testapp.db.Bookmark
import org.readium.r2.testapp.db.BookmarksDatabase
import org.readium.r2.testapp.db.Highlight
import org.readium.r2.testapp.db.HighligtsDatabase
import org.readium.r2.testapp.epubFile
import org.readium.r2.testapp.model.Model
import org.readium.r2.testapp.openReader
import org.readium.r2.testapp.runUntil
import org.readium.r2.testapp.server.SyncServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = SyncServer.start(app)
    private val bookmarks = BookmarksDatabase(app).bookmarks
    private val highlights = HighligtsDatabase(app).highlights
    /**
     * A fixed creation time, so that the posted createdAt can be compared with a formatted date.
     */
    private val created = 1_600_000_000_000

    @After
    fun stopServer() = server.stop()

    /** Stores a bookmark and a note of book 1 (the first book stored) that the server doesn't have yet. */
    private fun storeUnsynchedMarks() {
        bookmarks.insert(Bookmark(1, "pub", 2, "c1.xhtml", "application/xhtml+xml", "One", Locator.Locations(progression = 0.5),
                Locator.Text(highlight = "Day one."), created, ebookID = "eb-1"))
        highlights.insert(Highlight("h-local", "pub", "", 0, "a note", "", 2, "c1.xhtml", "", "", Locator.Locations(listOf("p1")),
                Locator.Text(), created, bookID = 1, ebookId = "eb-1", type = "note"))
    }

    @Test
    fun openingTheReaderSendsUnsynchedMarksAndStoresTheServersOnce() {
        storeUnsynchedMarks()
        server.marks += Model.MarkData(type = "Bookmark", ebookId = "eb-1", resourceHref = "c2.xhtml", location = "{\"progression\":0.25}")
        server.marks += Model.MarkData(type = "Highlight", ebookId = "eb-1", highlightId = "h-server", annotationStr = "kept")
        // A mark of ebook eb-2, which the later checks show is not stored for eb-1.
        server.marks += Model.MarkData(type = "Note", ebookId = "eb-2", highlightId = "h-other")

        val path = epubFile().path
        openReader(path, "eb-1")
        // Waits until both tables hold exactly two rows, each flagged synched.
        assertTrue(runUntil { listOf(bookmarks.listAll().map { it.synched }, highlights.listAll().map { it.synched }) ==
                listOf(listOf(true, true), listOf(true, true)) })

        // drop(3) leaves only the marks the reader posted, after the three seeded ones.
        val sent = server.marks.drop(3)
        // Sorted, since the bookmark and the note may be posted in either order.
        assertEquals(listOf("Bookmark", "Note"), sent.map { it.type!! }.sorted())
        // Both local marks share created, so sent[0] matches whichever was posted first; the
        // expected string uses the JVM's default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Date(created)), sent[0].createdAt)
        // t0k3n is the token of openReader's default ReaderConfig.
        assertEquals("Token t0k3n", server.lastHeaders!!.getFirst("Authorization"))
        // Rows come back in id order: the local mark first, then the one taken from the server.
        assertEquals(listOf("c1.xhtml", "c2.xhtml"), bookmarks.listAll().map { it.resourceHref })
        assertEquals(listOf("h-local", "h-server"), highlights.listAll().map { it.highlightID })
        assertEquals("kept", highlights.listAll()[1].annotation)

        openReader(path, "eb-1")
        // runUntil { false } always runs all hundred steps, which makes it a fixed wait of ten
        // simulated seconds.
        runUntil { false }
        assertEquals(2, bookmarks.listAll().size)
        assertEquals(2, highlights.listAll().size)
    }

    @Test
    fun withoutNetworkNothingIsSent() {
        storeUnsynchedMarks()
        // With no active network info, isNetworkAvailable returns false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        openReader(epubFile().path, "eb-1")
        runUntil { false }
        // Nothing was seeded in this test, so an empty server means nothing was posted.
        assertTrue(server.marks.isEmpty())
        assertFalse(bookmarks.listAll().single().synched)
    }

    @Test
    fun deleteAnswersAndScreenshotEvents() {
        server.marks += Model.MarkData(type = "Highlight", ebookId = "eb-1", highlightId = "h-server")
        val network = openReader(epubFile().path, "eb-1")!!.get().databaseSyncHelper.syncNetworkHelper
        val answers = mutableListOf<Boolean>()
        // The callback gets true for the id the server holds and false for the unknown one.
        network.deleteHighlightBookmark("h-server") { answers += it }
        assertTrue(runUntil { answers.size == 1 })
        network.deleteHighlightBookmark("h-unknown") { answers += it }
        assertTrue(runUntil { answers.size == 2 })
        assertEquals(listOf(true, false), answers)
        assertTrue(server.marks.isEmpty())

        network.submitScreenshotEvent(12, "eb-1", "Pixel 9", "device-7")
        assertTrue(runUntil { server.screenshotEvents.isNotEmpty() })
        val (event, headers) = server.screenshotEvents.single()
        // The request body carries the ebook id and the count, while the device model and id
        // travel as headers.
        assertEquals(Model.ScreenshotEventRequestData("eb-1", 12), event)
        assertEquals(listOf("Pixel 9", "device-7"), listOf(headers.getFirst("devicemodel"), headers.getFirst("deviceid")))
    }
}
