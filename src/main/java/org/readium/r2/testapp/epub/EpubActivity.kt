/*
 * Shows one book. onCreate takes the Publication, bookId and ebookId from the launching intent,
 * titles the screen with the book's title and paints the background from the saved appearance. It
 * then builds a DatabaseSyncHelper and starts the bookmark and note sync, followed by the
 * FolioReader migration. The companion flag folioSyncStarted, shared by all instances, is true
 * from just before processFolioDB until onDestroy; the migration test shows that highlights still
 * waiting are skipped once it is false.
 */
package org.readium.r2.testapp.epub

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import java.util.UUID
import org.readium.r2.shared.extensions.getPublication
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.testapp.R
import org.readium.r2.testapp.db.Highlight
import org.readium.r2.testapp.db.folio.HighLightTable
import org.readium.r2.testapp.utils.network.ServiceBuilder
import org.readium.r2.testapp.utils.sync.DatabaseSyncHelper

/**
 * The reader screen. The Readium reading engine that renders the book is not part of this module:
 * the screen shows the book's title, and its background stands for the appearance that the engine applies.
 */
class EpubActivity : AppCompatActivity() {

    lateinit var publication: Publication
    lateinit var userSettings: UserSettings
    internal lateinit var databaseSyncHelper: DatabaseSyncHelper
    private var bookId: Long = -1
    private var ebookId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        publication = intent.getPublication()
        bookId = intent.getLongExtra("bookId", -1)
        ebookId = intent.getStringExtra("ebookId")
        title = publication.metadata.title

        userSettings = UserSettings(getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE), this)
        window.decorView.setBackgroundColor(if (userSettings.appearance == 2) Color.BLACK else Color.WHITE)

        databaseSyncHelper = DatabaseSyncHelper(this, intent.getParcelableExtra("readerConfig"), ServiceBuilder.create(this))
        databaseSyncHelper.processNotesBookmarkTableForSync()
        // Set before processFolioDB so the flag already reads true while the migration runs.
        folioSyncStarted = true
        databaseSyncHelper.processFolioDB()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because the flag is shared, destroying any reader clears it, even while another reader
        // is still open.
        folioSyncStarted = false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_epub, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            userSettings.userSettingsPopUp().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Keeps a FolioReader highlight as a highlight of this book, to be synched, and marks it migrated. */
    fun highlightFolioRangy(rangy: String, id: Int, note: String?) {
        // The type follows the note: "see this" gives a note with that annotation, while a null or
        // empty note gives a highlight with annotation "". The rangy becomes the only location
        // fragment.
        val highlight = Highlight(UUID.randomUUID().toString(), publication.metadata.identifier ?: "", "",
                0xFF7CC6F7.toInt(), note ?: "", "", -1, "", "", "", Locator.Locations(listOf(rangy)), Locator.Text(),
                bookID = bookId, ebookId = ebookId, type = if (note.isNullOrEmpty()) "highlight" else "note")
        // No has() check comes first, so the same rangy passed twice yields two highlights; the
        // Folio row is flagged only after the insert returns.
        databaseSyncHelper.highlightDB.highlights.insert(highlight)
        HighLightTable.setMigrated(id, this)
    }

    companion object {
        private var folioSyncStarted = false

        fun isFolioSyncStarted() = folioSyncStarted
    }
}
