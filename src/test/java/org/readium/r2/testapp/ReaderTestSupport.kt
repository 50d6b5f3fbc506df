package org.readium.r2.testapp

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import org.readium.r2.testapp.epub.EpubActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Puts the test EPUB in the app's files, where an embedding app would keep its books. */
fun epubFile(name: String = "book.epub"): File {
    val file = File(RuntimeEnvironment.getApplication().filesDir, name)
    // Copied anew on each call, replacing any file of that name.
    ReaderConfig::class.java.classLoader!!.getResourceAsStream("book.epub")!!.use { it.copyTo(file.outputStream()) }
    return file
}

/** Opens a book from an Activity as the embedding app does, then launches the reader that R2Reader started. */
fun openReader(path: String, ebookId: String, config: ReaderConfig = ReaderConfig(token = "t0k3n")):
        ActivityController<EpubActivity>? {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    R2Reader(host, config).openEbookReader(path, ebookId)
    // Null when R2Reader started nothing.
    val intent = shadowOf(host).nextStartedActivity ?: return null
    // setup() runs onCreate, which starts the syncing and the Folio migration.
    return Robolectric.buildActivity(EpubActivity::class.java, intent).setup()
}

/** Runs the main looper, a tenth of a simulated second at a time, until the condition holds (ten seconds at most). */
fun runUntil(condition: () -> Boolean): Boolean {
    // 100 rounds of 100 simulated milliseconds make ten seconds; the real sleep gives background
    // threads time to post their results.
    repeat(100) {
        if (condition()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return condition()
}
