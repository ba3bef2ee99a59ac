package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Where the download queue keeps each task's status (by task id) and when it last changed. */
interface DbHelper {
    fun putStatus(id: Int, status: String, time: Long)
    fun getStatus(id: Int): String?
    fun deleteOlderThan(time: Long)
}

/** Task records kept only for the life of the process. */
class MemoryDbHelper : DbHelper {
    private val rows = HashMap<Int, Pair<String, Long>>()
    @Synchronized override fun putStatus(id: Int, status: String, time: Long) { rows[id] = status to time }
    @Synchronized override fun getStatus(id: Int) = rows[id]?.first
    @Synchronized override fun deleteOlderThan(time: Long) { rows.values.removeAll { it.second < time } }
}

/** Task records in the app's "downloads.db" SQLite database. */
class AndroidDbHelper(context: Context) : SQLiteOpenHelper(context, "downloads.db", null, 1), DbHelper {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE task (id INTEGER PRIMARY KEY, status TEXT, time INTEGER)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun putStatus(id: Int, status: String, time: Long) {
        writableDatabase.insertWithOnConflict("task", null, ContentValues().apply {
            put("id", id); put("status", status); put("time", time)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getStatus(id: Int): String? =
        readableDatabase.rawQuery("SELECT status FROM task WHERE id = ?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    override fun deleteOlderThan(time: Long) {
        writableDatabase.delete("task", "time < ?", arrayOf(time.toString()))
    }
}
