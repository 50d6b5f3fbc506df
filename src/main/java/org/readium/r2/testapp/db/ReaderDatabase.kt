/*
 * Keeps the reader's books, bookmarks and highlights in one SQLite database, where each table
 * holds rows of an autoincrement id, a lookup key and the item as Gson JSON. JsonTable wraps one
 * table: insert stores the key and the JSON, query and has rebuild items from rows in id order,
 * and update rewrites a row's JSON after a change. Every JsonTable opens its own ReaderDatabase on
 * the same file.
 */
package org.readium.r2.testapp.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonObject

class ReaderDatabase(context: Context) : SQLiteOpenHelper(context, "reader_database", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        listOf("books", "bookmarks", "highlights").forEach {
            // lookup has no UNIQUE constraint, so the database itself accepts duplicate items;
            // has() only reports them.
            db.execSQL("CREATE TABLE $it (id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT NOT NULL, data TEXT NOT NULL)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/**
 * A table of the reader's database: each row keeps its item as JSON, beside the lookup value
 * that tells whether the same item is already stored.
 */
open class JsonTable<T>(context: Context, private val table: String, private val type: Class<T>,
                        private val lookup: (T) -> String) {

    private val database = ReaderDatabase(context)
    private val gson = Gson()

    fun listAll(): List<T> = query(null)

    fun has(item: T): List<T> = query("lookup = ?", lookup(item))

    fun insert(item: T): Long = database.writableDatabase.insert(table, null, ContentValues().apply {
        put("lookup", lookup(item))
        put("data", gson.toJson(item))
    })

    /**
     * An id with no row changes nothing.
     */
    fun updateSynchedStatus(synched: Boolean, id: Long) = update(id) { it.addProperty("synched", synched) }

    protected fun query(selection: String?, vararg args: String): List<T> = rows(selection, *args).map { gson.fromJson(it, type) }

    protected fun update(id: Long, change: (JsonObject) -> Unit) = rows("id = ?", "$id").forEach { row ->
        change(row)
        database.writableDatabase.update(table, ContentValues().apply { put("data", row.toString()) }, "id = ?", arrayOf("$id"))
    }

    private fun rows(selection: String?, vararg args: String): List<JsonObject> =
            database.readableDatabase.query(table, arrayOf("id", "data"), selection, args, null, null, "id").use { cursor ->
                generateSequence {
                    // Copying the row id into the JSON is what fills the item's id field, which
                    // insert leaves out while it is null, since Gson skips null fields.
                    if (cursor.moveToNext()) gson.fromJson(cursor.getString(1), JsonObject::class.java).apply {
                        addProperty("id", cursor.getLong(0))
                    } else null
                }.toList()
            }
}
