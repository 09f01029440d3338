/*
 * Keeps icon, category and app-filter rows in a SQLite database, and keeps metadata and wallpaper
 * lists as JSON files under dir that are mirrored in state flows. Every write path first takes the
 * coroutine mutex. Paths that touch the database then also take the ReentrantLock, always in that
 * order. After a table write, all three version counters are incremented, so flows built with
 * observe reload and version-checked queries made before the write return null. The JSON lists
 * load lazily on first access and are rewritten atomically after each change.
 */
package unnamed

import android.util.AtomicFile
import androidx.core.database.sqlite.transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class IconRepository(
    val database: IconDatabaseHelper,
    val dir: File,
    val lock: ReentrantLock,
) {
    val mutex = Mutex()
    /**
     * Nothing is read until metadata.value is first touched; a missing or unreadable file starts
     * the flow with an empty list.
     */
    val metadata = lazy { MutableStateFlow(readJsonList("metadata.json") { parser(5).invoke(this) as MetadataEntity }) }
    val wallpapers = lazy { MutableStateFlow(readJsonList("wallpapers.json") { parser(8).invoke(this) as WallpaperEntity }) }
    /**
     * Each starts at 0, and resetIcons, replaceIcons and saveIconPack each increment all three by
     * one.
     */
    val iconVersion = MutableStateFlow(0)
    val categoryVersion = MutableStateFlow(0)
    val filterVersion = MutableStateFlow(0)
    /**
     * The store shares this repository's database, directory and lock, so its writes serialize
     * with the table writes here.
     */
    val fileStore = IconFileStore(database, dir, lock)

    suspend fun resetIcons(keep: String) = mutex.withLock {
        lock.withLock {
            // Clearing all three tables in one transaction means readers never see icons without
            // their categories or filters.
            database.writableDatabase.transaction {
                delete("icons", null, null)
                delete("categories", null, null)
                delete("app_filter", null, null)
            }
        }
        // Keeps only the metadata entry whose key equals keep.
        metadata.value.value = metadata.value.value.filter { it.key == keep }
        // If this write throws, the flow already holds the filtered list and the counters below
        // stay unchanged.
        writeJson("metadata.json", metadata.value.value, ::metadataToJson)
        iconVersion.value += 1
        categoryVersion.value += 1
        filterVersion.value += 1
    }

    /**
     * The flow is updated before the file, so collectors see the new list even if writing fails.
     */
    suspend fun updateWallpapers(items: ArrayList<WallpaperEntity>) = mutex.withLock {
        wallpapers.value.value = items
        writeJson("wallpapers.json", items, ::wallpaperToJson)
    }

    /**
     * Reads without the mutex and returns the first match, or null when no entry has that key.
     */
    fun iconForAppName(
        appName: String,
    ): String? = metadata.value.value.firstOrNull { it.key == appName }?.value

    suspend fun removeMetadata(
        key: String,
    ) = mutex.withLock {
        // Rewrites the file even when no entry matched.
        metadata.value.value = metadata.value.value.filterNot { it.key == key }
        writeJson("metadata.json", metadata.value.value, ::metadataToJson)
    }

    /**
     * selection is appended verbatim after WHERE, and args bind its placeholders; for example,
     * "category = ?" with ["All Icons"] counts one category. A null selection counts every row,
     * and 0 is returned if no row comes back.
     */
    fun countIcons(
        selection: String? = null,
        args: Array<String>? = null,
    ): Int =
        database.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM icons" + selection?.let { " WHERE $it" }.orEmpty(),
            args,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Takes only the lock, not the mutex, so it can run alongside a suspended writer waiting on
     * the mutex.
     */
    fun countAllIcons(): Int = lock.withLock { countIcons() }

    /**
     * Hands out the mutable flow itself and triggers the lazy file read.
     */
    fun metadataFlow(): MutableStateFlow<List<MetadataEntity>> = metadata.value

    @Throws(IOException::class)
    fun appFilters(): List<AppFilterEntity> =
        database.readableDatabase.query(
            "app_filter",
            arrayOf("component", "drawable_name"),
            null,
            null,
            null,
            null,
            "component ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Positions 0 and 1 follow the projection order; a NULL column throws at the
                    // !! operator.
                    add(AppFilterEntity(cursor.getString(0)!!, cursor.getString(1)!!))
                }
            }
        }

    fun categories(): List<CategoryEntity> =
        database.readableDatabase.query(
            "categories",
            arrayOf("title", "sort_index"),
            null,
            null,
            null,
            null,
            "sort_index ASC",
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CategoryEntity(
                            cursor.getString(cursor.getColumnIndexOrThrow("title"))!!,
                            cursor.getInt(cursor.getColumnIndexOrThrow("sort_index")),
                        ),
                    )
                }
            }
        }

    // Runs the loader on the IO dispatcher for each value of the trigger flow.
    fun <T> observe(
        trigger: MutableStateFlow<Int>,
        load: suspend (Int) -> T,
    ): Flow<T> = trigger.map { load(it) }.flowOn(Dispatchers.IO)

    /**
     * The counters change only after the transaction returns, so a failed insert leaves versions
     * and cached pages valid.
     */
    suspend fun replaceIcons(
        rowEntries: Sequence<RawIconEntry>,
        allEntries: Sequence<RawIconEntry>,
        filterEntries: Sequence<RawIconEntry>,
    ) = mutex.withLock {
        lock.withLock {
            database.writableDatabase.transaction {
                IconCursors.insertAll(this, rowEntries, allEntries, filterEntries)
            }
        }
        iconVersion.value += 1
        categoryVersion.value += 1
        filterVersion.value += 1
    }

    // The pack's rows replace the three tables (SwitchLambda branch 5), as in replaceIcons.
    suspend fun saveIconPack(
        categories: Sequence<CategoryEntity>,
        icons: Sequence<RawIconEntry>,
        components: Sequence<AppFilterEntity>,
    ) = mutex.withLock {
        // A throw inside transaction ends it without marking it successful, so nothing is
        // committed and the counters below are skipped.
        lock.withLock { database.writableDatabase.transaction { SwitchLambda(categories, icons, components, 5).invoke(this) } }
        iconVersion.value += 1
        categoryVersion.value += 1
        filterVersion.value += 1
    }

    /**
     * Delegates without the mutex; any locking is left to fileStore.
     */
    fun putString(key: String, value: String) = fileStore.putString(key, value)

    fun getString(key: String): String? = fileStore.getString(key)

    suspend fun addMetadata(
        key: String,
        value: String,
    ) = mutex.withLock {
        // Removing then appending moves an updated key to the end; for example, [a=1, b=2] plus
        // a=3 gives [b=2, a=3].
        metadata.value.value =
            metadata.value.value.filterNot { it.key == key } +
                MetadataEntity(key = key, value = value)
        writeJson("metadata.json", metadata.value.value, ::metadataToJson)
    }

    // Returns null when the request was made for an outdated icon version.
    suspend fun queryIcons(
        version: Int,
        category: String,
        favorites: Set<String>,
        query: String,
        offset: Int,
        limit: Int,
    ): List<RawIconEntry>? {
        // The version check and the query run under one mutex hold, so no table write can slip in
        // between them.
        return mutex.withLock {
            if (iconVersion.value != version) {
                null
            } else {
                lock.withLock { queryCategoryIcons(category, favorites, query, offset, limit) }
            }
        }
    }

    suspend fun queryIconsFiltered(
        version: Int,
        category: String,
        favorites: Set<String>,
        query: String,
        offset: Int,
        limit: Int,
        includeAllIcons: Boolean,
    ): List<RawIconEntry>? {
        return mutex.withLock {
            if (iconVersion.value != version) {
                null
            } else {
                lock.withLock {
                    when {
                        // Favorites is checked first, so its search text is handled inside
                        // queryFavorites rather than by searchIcons.
                        category == "Favorites" ->
                            queryFavorites(favorites, query, limit, offset)
                        // includeAllIcons is passed as the alphabetical flag, choosing title
                        // ordering over sort_index.
                        query.isBlank() ->
                            queryCategory(category, limit, offset, includeAllIcons)
                        else ->
                            searchIcons(limit, offset, query, category)
                    }
                }
            }
        }
    }

    /**
     * Scans every icon row in sort_index order and filters in memory. The offset counts only rows
     * that pass the category, text and duplicate checks. For example, with offset 2 and limit 3,
     * the first two matches are skipped, the next three are returned, and the scan stops.
     */
    fun queryCategoryIcons(
        category: String,
        favorites: Set<String>,
        query: String,
        offset: Int,
        limit: Int,
    ): List<RawIconEntry> {
        val trimmedQuery = query.trim()
        // A zero or negative limit returns before opening a cursor.
        if (limit <= 0) {
            return emptyList()
        }
        database.readableDatabase.query(
            "icons",
            IconCursors.PROJECTION,
            null,
            null,
            null,
            null,
            "sort_index ASC",
        ).use { cursor ->
            var remainingOffset = if (offset < 0) 0 else offset
            // Duplicate drawables are dropped only in Favorites mode; a plain category keeps every
            // row.
            val seen = if (category == "Favorites") mutableSetOf<String>() else null
            val result = mutableListOf<RawIconEntry>()
            while (cursor.moveToNext()) {
                val item = cursor.readRawIcon()
                val categoryMatches =
                    when (category) {
                        "Favorites" -> favorites.contains(item.drawableName)
                        else -> item.category == category
                    }
                if (!categoryMatches) {
                    continue
                }
                // The trimmed text must appear, ignoring case, in either the drawable name or the
                // display name.
                if (
                    trimmedQuery.isNotBlank() &&
                    !item.drawableName.contains(trimmedQuery, ignoreCase = true) &&
                    !item.name.contains(trimmedQuery, ignoreCase = true)
                ) {
                    continue
                }
                if (seen != null && !seen.add(item.drawableName)) {
                    continue
                }
                if (remainingOffset > 0) {
                    remainingOffset -= 1
                    continue
                }
                result += item
                if (result.size >= limit) {
                    break
                }
            }
            return result
        }
    }

    /**
     * Filtering, ordering and paging all happen in SQL. Alphabetical order uses case-insensitive
     * titles, with drawable_name and then sort_index as tie-breakers.
     */
    fun queryCategory(
        category: String,
        limit: Int,
        offset: Int,
        alphabetical: Boolean,
    ): List<RawIconEntry> =
        database.readableDatabase.query(
            "icons",
            IconCursors.PROJECTION,
            "category = ?",
            arrayOf(category),
            null,
            null,
            if (alphabetical) {
                "title COLLATE NOCASE ASC, drawable_name ASC, sort_index ASC"
            } else {
                "sort_index ASC"
            },
            IconCursors.limitClause(limit, offset),
        ).use { it.readIcons() }

    fun queryFavorites(
        favorites: Set<String>,
        query: String,
        limit: Int,
        offset: Int,
    ): List<RawIconEntry> {
        if (favorites.isEmpty()) {
            return emptyList()
        }
        return favorites
            .toList()
            .chunked(900)
            .flatMap { batch ->
                val placeholders = batch.joinToString(",", transform = { "?" })
                val escaped = IconCursors.escapeLike(query)
                val like = "%$escaped%"
                val queryEnabled = query.isNotBlank()
                val where = buildString {
                    append("drawable_name IN (")
                    append(placeholders)
                    append(")")
                    if (queryEnabled) {
                        append(" AND (title LIKE ? ESCAPE '\\' OR drawable_name LIKE ? ESCAPE '\\')")
                    }
                }
                val args = if (queryEnabled) {
                    batch.toTypedArray() + arrayOf(like, like)
                } else {
                    batch.toTypedArray()
                }
                database.readableDatabase.query(
                    "icons",
                    IconCursors.PROJECTION,
                    where,
                    args,
                    null,
                    null,
                    "drawable_name ASC, CASE WHEN category = 'All Icons' THEN 0 ELSE 1 END ASC",
                ).use { it.readIcons() }
            }
            // A favorite can exist in several categories; keep its first row only.
            .distinctBy { it.drawableName }
            .drop(if (offset >= 0) offset else 0)
            .take(if (limit >= 0) limit else 0)
    }

    /**
     * If the list was never loaded, reading it here first loads the file and then writes the same
     * contents back.
     */
    suspend fun saveWallpapers() = mutex.withLock {
        // Persists the in-memory list.
        writeJson("wallpapers.json", wallpapers.value.value, ::wallpaperToJson)
    }

    fun <T> readJsonList(fileName: String, parse: JSONObject.() -> T): List<T> =
        runCatching {
            val file = File(dir, fileName)
            val atomicFile = AtomicFile(file)
            val raw = atomicFile.readFully().toString(Charsets.UTF_8)
            val array = JSONArray(raw)
            List(array.length()) { index -> parse(array.getJSONObject(index)) }
        }.getOrDefault(emptyList())

    fun <T> writeJson(fileName: String, items: List<T>, serialize: (T) -> JSONObject) {
        // Every object is serialized before startWrite, so a serializer exception leaves no stream
        // open.
        dir.mkdirs()
        val array = org.json.JSONArray()
        items.forEach { array.put(serialize(it)) }
        val atomicFile = AtomicFile(File(dir, fileName))
        val output = atomicFile.startWrite()
        try {
            output.write(array.toString().toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(output)
        } catch (t: Throwable) {
            // failWrite discards the partial output, keeping the previous file, and the error is
            // rethrown to the caller.
            atomicFile.failWrite(output)
            throw t
        }
    }

    fun searchIcons(
        limit: Int,
        offset: Int,
        query: String,
        category: String?,
    ): List<RawIconEntry> {
        val escaped = IconCursors.escapeLike(query)
        val like = "%$escaped%"
        // Without a category the two LIKE terms need no parentheses; with one, they are grouped so
        // the category test applies to both. For example, query "cam" binds "%cam%" twice.
        val where = when {
            category == null -> "title LIKE ? ESCAPE '\\' OR drawable_name LIKE ? ESCAPE '\\'"
            else -> "category = ? AND (title LIKE ? ESCAPE '\\' OR drawable_name LIKE ? ESCAPE '\\')"
        }
        val whereArgs = if (category == null) {
            arrayOf(like, like)
        } else {
            arrayOf(category, like, like)
        }
        // A null category searches every category, so one drawable can appear once per category in
        // the results.
        return database.readableDatabase.query(
            "icons",
            IconCursors.PROJECTION,
            where,
            whereArgs,
            null,
            null,
            "title COLLATE NOCASE ASC, drawable_name ASC, category ASC, sort_index ASC",
            IconCursors.limitClause(limit, offset),
        ).use { cursor -> cursor.readIcons() }
    }

    companion object {
    // The JSON parsers are AppEventHandler kinds 5 (metadata) and 8 (wallpapers).
    fun parser(kind: Int) =
        AppEventHandler(1, null, IconRepository::class.java, "parse", "parse(Lorg/json/JSONObject;)Ljava/lang/Object;", 0, kind.toByte())

    /**
     * Keys come from the property names, "key" and "value"; renaming a property changes the keys
     * written to metadata.json.
     */
    @JvmStatic
    fun metadataToJson(metadata: MetadataEntity): JSONObject =
        JSONObject()
            .put(MetadataEntity::key.name, metadata.key)
            .put(MetadataEntity::value.name, metadata.value)

    /**
     * Writes five fields under their property names; org.json leaves out a key whose value is
     * null.
     */
    @JvmStatic
    fun wallpaperToJson(wallpaper: WallpaperEntity): JSONObject =
        JSONObject()
            .put(WallpaperEntity::url.name, wallpaper.url)
            .put(WallpaperEntity::name.name, wallpaper.name)
            .put(WallpaperEntity::author.name, wallpaper.author)
            .put(WallpaperEntity::thumbnailUrl.name, wallpaper.thumbnailUrl)
            .put(WallpaperEntity::color.name, wallpaper.color)
    }
}
