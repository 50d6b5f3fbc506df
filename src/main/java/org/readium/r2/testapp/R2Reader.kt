package org.readium.r2.testapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.ServerSocket
import java.util.Properties

import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.format.Format
import org.readium.r2.shared.format.MediaType
import org.readium.r2.shared.publication.Publication
import org.readium.r2.streamer.parser.PubBox
import org.readium.r2.testapp.db.Book
import org.readium.r2.testapp.db.BooksDatabase
import org.readium.r2.testapp.epub.EpubActivity
import org.readium.r2.testapp.utils.AppUtils
import org.readium.r2.testapp.utils.extensions.getAuthorName
import org.readium.r2.testapp.utils.extensions.parse

class R2Reader(context: Context, readerConfig: ReaderConfig) {

    private lateinit var context: Context
    private lateinit var readerConfig: ReaderConfig

    private lateinit var booksDB: BooksDatabase

    private lateinit var preferences: SharedPreferences
    private lateinit var settingsPreferences: SharedPreferences

    private lateinit var R2DIRECTORY: String

    companion object {
        val LOG_TAG: String = R2Reader::class.java.simpleName
    }

    /**
     * If any step throws, the error is only logged and later fields stay unset. Using them later
     * throws, which openEbookReader's catch absorbs.
     */
    init {
        try {
            this.context = context
            this.readerConfig = readerConfig

            booksDB = BooksDatabase(context)

            preferences = context.getSharedPreferences("org.readium.r2.bookmap", Context.MODE_PRIVATE)
            settingsPreferences = context.getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE)

            if (settingsPreferences.getBoolean("is_first_launch", true)) {
                settingsPreferences.edit().putInt("appearance", 1).apply()
            }
            // Runs on every construction, so this overrides the first-launch value: appearance 2
            // when isNightMode is true, 1 when false or null.
            if (readerConfig.isNightMode == true) {
                settingsPreferences.edit().putInt("appearance", 2).apply()
            } else {
                settingsPreferences.edit().putInt("appearance", 1).apply()
            }

            val config = Properties()
            val inputStream = context.assets.open("configs/config.properties")
            config.load(inputStream)
            // A missing key reads as "false"; toBoolean is true only for "true", ignoring case.
            val useExternalFileDir = config.getProperty("useExternalFileDir", "false").toBoolean()
            if (useExternalFileDir) {
                R2DIRECTORY = "${context.getExternalFilesDir(null)?.path}/"
            } else {
                R2DIRECTORY = "${context.filesDir.path}/"
            }
            if (!File(R2DIRECTORY).exists()) {
                File(R2DIRECTORY).mkdirs()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.v(LOG_TAG, "R2 reader opening...constructor error")
        }
    }

    fun openEbookReader(publicationPath: String, ebookId: String, newTaskIntent: Boolean = false) {

        try {
            this.readerConfig.ebookId = ebookId
            // Maps ebookId to a stored book row id; an unknown ebookId yields 0.
            val id = preferences.getLong(ebookId, 0)
            val book = booksDB.books.has(id)

            if (!book.isNullOrEmpty()) {
                val bookStore = book.get(0)
                // The stored href is replaced with the path given now, so a moved file still
                // opens.
                bookStore.href = publicationPath
                booksDB.books.updateHref(publicationPath, id)
                val p = Publication.parse(bookStore.href, fileExtension = bookStore.ext!!.removePrefix("."))
                val publicationIdentifier = if (p?.publication?.metadata?.identifier != null) {
                    p.publication?.metadata?.identifier
                } else {
                    p?.publication?.metadata?.title

                }
                // Identifier wins, then title; an empty result falls back to ebookId. With
                // identifier "" the key becomes ebookId + "-publicationPort".
                val id = if (publicationIdentifier != null && publicationIdentifier.isEmpty()) ebookId else publicationIdentifier
                settingsPreferences.edit().putString(id + "-publicationPort", getLocalPort().toString()).apply()
                val intent = Intent(context, EpubActivity::class.java)
                intent.putPublication(p!!.publication)
                intent.putExtra("publicationPath", bookStore.href)
                intent.putExtra("publicationFileName", bookStore.fileName)
                // The cast selects the Serializable overload of putExtra.
                intent.putExtra("bookId", bookStore.id as Serializable?)
                intent.putExtra("ebookId", ebookId)
                intent.putExtra("readerConfig", readerConfig)
                if (newTaskIntent) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } else if (File(publicationPath).exists()) {
                val mediaType = Format(name = "EPUB", mediaType = MediaType.EPUB, fileExtension = "epub")
                var p: PubBox? = null
                try {
                    p = Publication.parse(publicationPath, mediaType)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(LOG_TAG, "pub parse error: ${e.message}")
                }
                if (p != null) {
                    val pubIdentifier = p.publication?.metadata?.identifier ?: ""
                    val pubAuthor = p.publication?.metadata?.getAuthorName() ?: ""
                    val pubTitle = p.publication?.metadata?.title ?: ""
                    val pubType = "." + mediaType.fileExtension

                    val book = Book(title = pubTitle, href = publicationPath, author = pubAuthor,
                            identifier = pubIdentifier, progression = "{}", ext = pubType, ebookId = ebookId)
                    val bookId = booksDB.books.insert(book, false, true)
                    // If insert returns null, nothing is opened.
                    if (bookId != null) {
                        preferences.edit().putLong(ebookId, bookId).apply()
                        // restart the reader with saved preference
                        openEbookReader(publicationPath, ebookId, true)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.v(LOG_TAG, "R2 reader opening...openebook error")
        }
    }

    @Throws(IOException::class)
    private fun getLocalPort(): Int {

        val localPort = AppUtils.getAvailablePortNumber(8080)
        // Binding confirms the probed port is free right now; localPort still reports it after
        // close.
        val serverSocket = ServerSocket(localPort)
        serverSocket.close()
        return serverSocket.localPort
    }
}
