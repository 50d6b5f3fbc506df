package org.readium.r2.testapp.db

import android.content.Context
import java.io.File

data class Book(var id: Long? = null, val title: String, var href: String, val author: String, val identifier: String,
                val progression: String?, val ext: String?, val ebookId: String?) {

    val fileName: String
        get() = File(href).name
}

/**
 * Lookup is the ebookId, or the file path when there is none, so without an ebookId the path alone
 * decides duplicates.
 */
class Books(context: Context) : JsonTable<Book>(context, "books", Book::class.java, { it.ebookId ?: it.href }) {

    // Empty list when no row has this id.
    fun has(id: Long): List<Book> = query("id = ?", "$id")

    fun updateHref(href: String, id: Long) = update(id) { it.addProperty("href", href) }

    /** Without duplicates, a book whose ebookId (or, without one, whose file) is stored already answers that row's id, or null. */
    fun insert(book: Book, allowDuplicates: Boolean, returnExisting: Boolean): Long? {
        val existing = has(book).firstOrNull()?.id
        // With a match and no duplicates allowed, returnExisting false gives null; two books
        // without ebookId but with different paths get two rows.
        return if (allowDuplicates || existing == null) insert(book) else existing.takeIf { returnExisting }
    }
}

class BooksDatabase(context: Context) {
    val books = Books(context)
}
