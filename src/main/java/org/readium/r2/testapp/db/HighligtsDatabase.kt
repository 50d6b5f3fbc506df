/*
 * Defines the highlight record, whose type field lets it hold notes too, and its JSON table. A
 * highlight counts as already stored when any row has the same highlightID, however its other
 * fields differ.
 */
package org.readium.r2.testapp.db

import android.content.Context
import org.readium.r2.shared.publication.Locator

data class Highlight(val highlightID: String, val publicationID: String, val style: String, val color: Int,
                     val annotation: String, val annotationMarkStyle: String, val resourceIndex: Long,
                     val resourceHref: String, val resourceType: String, val resourceTitle: String,
                     val location: Locator.Locations, val locatorText: Locator.Text,
                     val creationDate: Long = System.currentTimeMillis(), var id: Long? = null, val bookID: Long,
                     val ebookId: String?, val type: String?, var synched: Boolean = false)

class HighligtsDatabase(context: Context) {
    val highlights = JsonTable(context, "highlights", Highlight::class.java) { it.highlightID }
}
