/*
 * Reads and flags highlights in the older FolioReader.db database, where each row of
 * highlight_table belongs to a bookId and holds a rangy string, an optional note and a migrated
 * flag. getAllHighlights lists one book's rows in _id order, and setMigrated sets a row's flag to
 * 1. Each call opens a fresh helper on that file.
 */
package org.readium.r2.testapp.db.folio

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The highlights kept by the older FolioReader database, read for their migration into the reader. */
object HighLightTable {

    const val TABLE_NAME = "highlight_table"

    class HighlightImpl(val id: Int, val rangy: String, val note: String?, private val migrated: Boolean) {
        fun migrated() = migrated
    }

    internal class FolioDatabase(context: Context) : SQLiteOpenHelper(context, "FolioReader.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE $TABLE_NAME (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, bookId TEXT NOT NULL, rangy TEXT NOT NULL, note TEXT, migrated INTEGER NOT NULL DEFAULT 0)")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun getAllHighlights(bookId: String?, context: Context): List<HighlightImpl> =
            FolioDatabase(context).readableDatabase.query(TABLE_NAME, arrayOf("_id", "rangy", "note", "migrated"),
                    "bookId = ?", arrayOf(bookId ?: ""), null, null, "_id").use { cursor ->
                generateSequence {
                    if (cursor.moveToNext()) HighlightImpl(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3) == 1) else null
                }.toList()
            }

    fun setMigrated(id: Int, context: Context) {
        FolioDatabase(context).writableDatabase.update(TABLE_NAME, ContentValues().apply { put("migrated", 1) },
                "_id = ?", arrayOf("$id"))
    }
}
