package org.readium.r2.testapp.utils.sync

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.testapp.ReaderConfig
import org.readium.r2.testapp.db.Bookmark
import org.readium.r2.testapp.db.BookmarksDatabase
import org.readium.r2.testapp.db.Highlight
import org.readium.r2.testapp.db.HighligtsDatabase
import org.readium.r2.testapp.db.folio.HighLightTable
import org.readium.r2.testapp.epub.EpubActivity
import org.readium.r2.testapp.model.Model
import org.readium.r2.testapp.utils.AppUtils
import org.readium.r2.testapp.utils.network.ServiceBuilder

/**
 * Pushes local bookmarks and highlights that are not yet synced to the server, merges marks
 * fetched from the server into the local databases, and replays unmigrated Folio highlights
 * through the activity. The constructor opens both databases and reads the book-map preferences
 * from the activity it is given.
 */
class DatabaseSyncHelper(activity: EpubActivity, rdrConfig: ReaderConfig?, serviceBuilder: ServiceBuilder) {

    /**
     * Nullable. When it is null, ebookId is null, so the fetch request, the preference lookup and
     * the Folio highlight query all receive null.
     */
    private var readerConfig: ReaderConfig? = null
    /**
     * Maps an ebook id to a numeric book id. The lookup returns 0 when the ebook has no entry.
     */
    private var bookMapPreferences: SharedPreferences
    internal var bookmarksDB: BookmarksDatabase
    internal var highlightDB: HighligtsDatabase
    private var activity: EpubActivity
    internal val syncNetworkHelper: SyncNetworkHelper

    init {
        readerConfig = rdrConfig
        bookMapPreferences = activity.getSharedPreferences(
                "org.readium.r2.bookmap", Context.MODE_PRIVATE)
        bookmarksDB = BookmarksDatabase(activity)
        highlightDB = HighligtsDatabase(activity)
        this.activity = activity
        // The token comes from the optional config, so a null config gives the network helper a
        // null token.
        syncNetworkHelper = SyncNetworkHelper(rdrConfig?.token, serviceBuilder)
    }

    /**
     * Returns at once when the network is unavailable. Each unsynced row is submitted after 1000
     * ms times its position among unsynced rows of its kind; for example, the third unsynced
     * bookmark goes out after 3 s. Bookmarks and highlights are counted separately, so both lists
     * start at 1 s. The fetch at the end is started right away, not after the delayed submits.
     */
    fun processNotesBookmarkTableForSync() {
        try {
            if (!AppUtils.isNetworkAvailable(activity)) {
                return
            }
            var highlightCounter = 0
            var bookmarkCounter = 0
            bookmarksDB.bookmarks.listAll().forEach { bookmark ->
                if (bookmark.synched != true) {
                    bookmarkCounter++
                    Handler().postDelayed({
                        syncNetworkHelper.submitBookmark(bookmark) {
                            // Only a true result marks the row as synced. False or null leaves it
                            // unsynced, so the next call submits it again.
                            if (it == true) {
                                doAsync {
                                    // The status update runs on a background thread. If the row
                                    // has no id, id!! throws inside that background task.
                                    bookmarksDB.bookmarks.updateSynchedStatus(true, bookmark.id!!)
                                }
                            }
                        }

                    }, (1000L * bookmarkCounter))
                }
            }

            highlightDB.highlights.listAll().forEach { highlight ->
                if (highlight.synched != true) {
                    highlightCounter++
                    Handler().postDelayed({
                        syncNetworkHelper.submitNotesToServer(highlight) {
                            if (it == true) {
                                doAsync {
                                    highlightDB.highlights.updateSynchedStatus(true, highlight.id!!)
                                }
                            }
                        }
                    }, (1000L * highlightCounter))
                }
            }

            // The server's marks are merged when the request returns. The merge only adds rows
            // that has() does not find, so existing local rows are never overwritten.
            syncNetworkHelper.fetchBookmarks(readerConfig?.ebookId) {
                processFetchedBookmarksHighlights(it)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sorts entries by type, ignoring case. Both "highlight" and "note" go to the highlight table;
     * null entries and any other type are skipped.
     */
    private fun processFetchedBookmarksHighlights(result: List<Model.MarkData?>) {
        //process notes / bookmarkes fetched from server
        result.forEach {
            val type = it?.type
            if (type?.toLowerCase().equals("bookmark", true)) {
                processBookmarkSyncToDB(it)

            } else if (type?.toLowerCase().equals("highlight", true) || type?.toLowerCase().equals("note", true)) {
                processHighlightSyncToDB(it)
            }
        }
    }

    /**
     * Missing fields fall back to empty strings, -1 for the resource index, a fixed default
     * colour, and an empty JSON object for locations.
     */
    private fun processHighlightSyncToDB(mark: Model.MarkData?) {
        val localId = mark?.localId
        val highlightId = mark?.highlightId ?: ""
        val resourceType = mark?.resourceType ?: ""
        val publicationId = mark?.publicationId ?: ""
        val resourceIndex = mark?.resourceIndex ?: -1
        val style = mark?.style ?: ""
        val color = mark?.color ?: 0xFF7CC6F7.toInt()
        val annotationStr = mark?.annotationStr ?: ""
        val annotationMarkStyle = mark?.annotationMarkStyle ?: ""
        val resourceHref = mark?.resourceHref ?: ""
        // JSONObject throws JSONException on malformed location text, and this method does not
        // catch it.
        val location = Locator.Locations.fromJSON(JSONObject(mark?.location ?: "{}"))
        val locationText = Locator.Text.fromJSON(JSONObject(mark?.locationText ?: "{}"))

        val createdAt = mark?.createdAt ?: ""
        val createdTimeStamp = syncNetworkHelper.convertStrDateToTimeStamp(createdAt)

        // The type defaults to "note" only when it is missing; otherwise the lowercased server
        // value is kept.
        val type = mark?.type?.toLowerCase() ?: "note"
        val ebookId = readerConfig?.ebookId
        // The book id is 0 when the preferences hold no mapping for this ebook.
        val bid = bookMapPreferences.getLong(ebookId, 0)
        val resourceTitle = mark?.resourceTitle ?: ""

        val item = Highlight(
                highlightId,
                publicationId,
                style,
                color,
                annotationStr,
                annotationMarkStyle,
                resourceIndex,
                resourceHref,
                resourceType,
                resourceTitle,
                location,
                locationText,
                createdTimeStamp,
                localId,
                bid,
                ebookId,
                type)

        val list = highlightDB.highlights.has(item)
        if (list == null || list.isEmpty()) {
            Log.d("TAG", "highlight not found.....")
            // The row is flagged as synced before insertion, so processNotesBookmarkTableForSync
            // will not push it back to the server.
            item.synched = true
            highlightDB.highlights.insert(item)

        }
    }

    /**
     * Works like the highlight merge, except the stored type is always "bookmark" whatever the
     * server sent.
     */
    private fun processBookmarkSyncToDB(mark: Model.MarkData?) {
        val localId = mark?.localId
        val resourceType = mark?.resourceType ?: ""
        val publicationId = mark?.publicationId ?: ""
        val resourceIndex = mark?.resourceIndex ?: -1
        val resourceHref = mark?.resourceHref ?: ""
        val resourceTitle = mark?.resourceTitle ?: ""

        val location = Locator.Locations.fromJSON(JSONObject(mark?.location ?: "{}"))
        val locationText = Locator.Text.fromJSON(JSONObject(mark?.locationText ?: "{}"))

        val createdAt = mark?.createdAt ?: ""
        val createdTimeStamp = syncNetworkHelper.convertStrDateToTimeStamp(createdAt)

        val type = "bookmark"
        val ebookId = readerConfig?.ebookId
        val bid = bookMapPreferences.getLong(ebookId, 0)
        val highlightId = mark?.highlightId ?: ""

        val item = Bookmark(
                bid,
                publicationId,
                resourceIndex,
                resourceHref,
                resourceType,
                resourceTitle,
                location,
                locationText,
                createdTimeStamp,
                localId,
                ebookId,
                type,
                highlightID = highlightId
        )
        val list = bookmarksDB.bookmarks.has(item)
        if (list == null || list.isEmpty()) {
            Log.d("TAG", "bookmark not found.....")
            item.synched = true
            bookmarksDB.bookmarks.insert(item)
        }
    }

    /**
     * Runs only while the Folio sync flag is set and the network is available. Unmigrated
     * highlights are handed to the activity one second apart. The flag is checked before each one
     * is scheduled and again when each delayed task fires, so turning it off skips pending
     * replays.
     */
    fun processFolioDB() {
        try {
            if (!EpubActivity.isFolioSyncStarted()) {
                return
            }

            if (!AppUtils.isNetworkAvailable(activity)) {
                return
            }
            val highlights = HighLightTable.getAllHighlights(readerConfig?.ebookId, activity)
            // A null or empty result logs an error and returns.
            if (highlights == null || highlights.size <= 0) {
                Log.e(TAG, "highlight db is empty: ${readerConfig?.ebookId}");
                return
            }
            var counter = 0
            highlights.forEach {
                Log.d(TAG, "highlight migrated: ${it.migrated()}")
                // The counter only grows for highlights that get scheduled, so the delays stay
                // consecutive: 1 s, 2 s, 3 s.
                if (!it.migrated() && EpubActivity.isFolioSyncStarted()) {
                    counter++
                    Handler().postDelayed({
                        if (EpubActivity.isFolioSyncStarted()) {
                            activity.highlightFolioRangy(it.rangy, it.id, it.note)
                        }
                    }, (1000L * counter))
                }
                // stop scheduling once the folio sync has been stopped
                if (!EpubActivity.isFolioSyncStarted()) {
                    // Because forEach is inline, this return exits processFolioDB itself, not just
                    // the lambda.
                    return
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * Log tag used by processFolioDB.
         */
        val TAG: String = "DatabaseSyncHelper"

    }
}
