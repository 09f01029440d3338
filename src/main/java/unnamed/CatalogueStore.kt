/*
 * Defines the icon catalogue's SQLite schema and row types, the helpers that write and read those
 * rows, and a small file-backed string store. insertAll maps category and filter rows out of
 * RawIconEntry sequences and hands all three to SwitchLambda to write. readIcons reads rows in
 * PROJECTION's column order. IconFileStore writes each key as its own AtomicFile while holding a
 * shared ReentrantLock, so a reader never sees a half-written value.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Version 1 with an empty onUpgrade: the tables are only created on the first open.
 */
class IconDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "icons.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The unique keys are what the CONFLICT_REPLACE inserts replace on.
        db.execSQL("CREATE TABLE categories (title TEXT NOT NULL UNIQUE, sort_index INTEGER NOT NULL)")
        // An icon is unique per category, so the same drawable may appear in several categories.
        db.execSQL(
            "CREATE TABLE icons (drawable_name TEXT NOT NULL, title TEXT NOT NULL, category TEXT NOT NULL, " +
                "resource_id INTEGER NOT NULL, sort_index INTEGER NOT NULL, UNIQUE (category, drawable_name))",
        )
        db.execSQL("CREATE TABLE app_filter (component TEXT NOT NULL UNIQUE, drawable_name TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** One row of the icons table. */
data class RawIconEntry(
    @JvmField val drawableName: String,
    @JvmField val name: String,
    @JvmField val category: String,
    @JvmField val resourceId: Int,
    @JvmField val sortIndex: Int,
)

data class CategoryEntity(@JvmField val title: String, @JvmField val sortIndex: Int)

data class AppFilterEntity(@JvmField val component: String, @JvmField val drawableName: String)

data class MetadataEntity(@JvmField val key: String, @JvmField val value: String)

data class WallpaperEntity(
    @JvmField val url: String,
    @JvmField val name: String,
    @JvmField val author: String,
    @JvmField val thumbnailUrl: String,
    @JvmField val color: Long?,
)

object IconCursors {
    /**
     * Column order matters: readRawIcon reads by index 0 to 4 in this order.
     */
    val PROJECTION = arrayOf("drawable_name", "title", "category", "resource_id", "sort_index")

    /**
     * Replaces the three tables' rows (SwitchLambda branch 5): category rows carry their title in
     * category, filter rows their component.
     */
    fun insertAll(
        db: SQLiteDatabase,
        rowEntries: Sequence<RawIconEntry>,
        allEntries: Sequence<RawIconEntry>,
        filterEntries: Sequence<RawIconEntry>,
    ) {
        // Sequence.map is lazy, so each row is mapped only as SwitchLambda consumes it.
        SwitchLambda(
            rowEntries.map { CategoryEntity(it.category, it.sortIndex) },
            allEntries,
            filterEntries.map { AppFilterEntity(it.category, it.drawableName) },
            5,
        ).invoke(db)
    }

    /**
     * Returns the "offset,limit" form SQLite accepts for LIMIT, with negatives clamped:
     * limitClause(20, -5) gives "0,20".
     */
    fun limitClause(limit: Int, offset: Int): String = "${offset.coerceAtLeast(0)},${limit.coerceAtLeast(0)}"

    /**
     * Backslashes are doubled first so the ones added before % and _ are not doubled again; a_b%
     * becomes a\_b\%.
     */
    fun escapeLike(query: String): String =
        query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}

/**
 * Reads by index, so the cursor must have been opened with PROJECTION's columns in that order.
 */
fun Cursor.readRawIcon(): RawIconEntry =
    RawIconEntry(getString(0), getString(1), getString(2), getInt(3), getInt(4))

/**
 * Moves from the cursor's current position to the end; a fresh cursor yields all rows and an empty
 * one an empty list. The cursor is left open.
 */
fun Cursor.readIcons(): List<RawIconEntry> = buildList { while (moveToNext()) add(readRawIcon()) }

/** Named strings kept as files in dir, under the lock shared with the repository. */
class IconFileStore(val database: IconDatabaseHelper, val dir: File, val lock: ReentrantLock) {
    /**
     * Creates a missing directory before the first write; when it already exists this does
     * nothing.
     */
    fun putString(key: String, value: String) = lock.withLock {
        dir.mkdirs()
        val file = AtomicFile(File(dir, key))
        val output = file.startWrite()
        try {
            output.write(value.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (t: Throwable) {
            file.failWrite(output)
            throw t
        }
    }

    fun getString(key: String): String? = lock.withLock {
        // A key with no file returns null; the read also waits on the lock, so it never overlaps a
        // write.
        File(dir, key).takeIf { it.exists() }?.let { AtomicFile(it).readFully().toString(Charsets.UTF_8) }
    }
}

class StorageHolder(@JvmField val repository: IconRepository)
