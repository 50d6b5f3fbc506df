/*
 * Defines the bookmark record and its JSON table. A bookmark counts as already stored when a row
 * has the same book ID, resource href and location JSON, which are joined by spaces into the
 * lookup key.
 */
package org.readium.r2.testapp.db

import android.content.Context
import org.readium.r2.shared.publication.Locator

data class Bookmark(val bookID: Long, val publicationID: String, val resourceIndex: Long, val resourceHref: String,
                    val resourceType: String, val resourceTitle: String, val location: Locator.Locations,
                    val locatorText: Locator.Text, val creationDate: Long = System.currentTimeMillis(),
                    var id: Long? = null, val ebookID: String? = null, val type: String? = "bookmark",
                    var synched: Boolean = false, val highlightID: String? = null)

class BookmarksDatabase(context: Context) {
    val bookmarks = JsonTable(context, "bookmarks", Bookmark::class.java) {
        "${it.bookID} ${it.resourceHref} ${it.location.toJSON()}"
    }
}
