// The example (README): what an embedding app does to open a book, run under Robolectric on the EPUB given
// as -Depub=PATH, with the sync server stand-in on the port of configs/config.properties.
package org.readium.r2.testapp.example

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.testapp.R2Reader
import org.readium.r2.testapp.ReaderConfig
import org.readium.r2.testapp.db.BooksDatabase
import org.readium.r2.testapp.epub.EpubActivity
import org.readium.r2.testapp.server.SyncServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenEbookExample {

    @Test
    fun openEbook() {
        // Stands in for the embedding app's screen; R2Reader starts the reader from it rather than
        // returning it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val server = SyncServer.start(activity)
        val path = System.getProperty("epub")
        // The started reader intent is recorded on the host and read back through its shadow
        // below.
        R2Reader(activity, ReaderConfig(userId = "42", token = "example-token")).openEbookReader(path, "example-1")

        val intent = shadowOf(activity).nextStartedActivity
        // Null when nothing was started, as for a missing file or one that is not an EPUB.
        if (intent == null) {
            println("R2Reader started no reader for $path")
        } else {
            val reader = Robolectric.buildActivity(EpubActivity::class.java, intent).setup().get()
            // The bookId extra names the stored row; single() throws unless exactly one row has
            // that id.
            println("stored book: " + BooksDatabase(activity).books.has(intent.getLongExtra("bookId", 0)).single())
            println("reader title: " + reader.title)
        }
        server.stop()
    }
}
