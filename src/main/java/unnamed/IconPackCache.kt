/*
 * Turns an icon pack's res/xml/drawable.xml and appfilter.xml into icon groups, component mappings
 * and mask settings, and keeps them in a repository so later loads can skip parsing. load calls
 * readIconPack, which checks whether the stored icon count still matches the database. loadPack
 * then either rebuilds the result from stored rows, or parses the XML on the IO dispatcher and
 * passes it to storePack and writeCache. The repository's cache key, the in-memory ready flag and
 * the parsed metadata JSON are the state these steps share. Counts per category come from that
 * metadata, with a database count as the fallback.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.XmlResourceParser
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import kotlin.concurrent.withLock

class IconPackCache(
    val context: Context,
    val packageInfo: PackageInfo,
    val storage: StorageHolder,
    val idResolver: IdResolver
) {
    private val dispatcher = Dispatchers.Default
    private val ioDispatcher = Dispatchers.IO

    /**
     * Memoizes resolved icon ids per drawable name, so a stored name is not sent to idResolver
     * again; fresh parsing and cached-row reads share it.
     */
    private val idCache = ConcurrentHashMap<String, Int>()
    /**
     * Published through stats and set after a fresh write and when a cached pack is read back.
     */
    private val statsFlow = MutableStateFlow(IconPackStats())
    val stats: StateFlow<IconPackStats> = statsFlow.asStateFlow()
    /**
     * Once true, isPackReady accepts the cache for the rest of this instance's life without
     * checking the key or the row count.
     */
    var ready = false
    val mutex = Mutex()
    /**
     * Parsed copy of the stored metadata string, filled lazily by countFor and cleared by
     * writeCache so that new counts are read again.
     */
    var metadata: JSONObject? = null

    suspend fun load() {
        // Runs the whole check-and-load on the default dispatcher; loadPack still switches to IO
        // for the XML parse.
        withContext(dispatcher) { readIconPack() }
    }

    suspend fun writeCache(groups: ArrayList<IconGroup>, packData: IconPackData, components: ArrayList<ComponentMapping>, key: String) {
        // Icon rows are produced lazily, each tagged with its group, so no flat list of all icons
        // is built.
        storage.repository.saveIconPack(
            groups.asSequence().map { it.toCategoryRow() },
            sequence { for (group in groups) for (icon in group.icons) yield(icon.toIconRow(group)) },
            components.asSequence().map { it.toComponentRow() }
        )
        // The icon count is summed over groups: groups of 3 and 5 icons give 8 icons in 2
        // categories.
        val stats = IconPackStats(groups.sumOf { it.icons.size }, groups.size, components.size, packData.calendars.size, packData.maskConfig.backImages.size, packData.maskConfig.maskImages.size, packData.maskConfig.uponImages.size, packData.maskConfig.scale)
        statsFlow.value = stats
        storage.repository.putString("icon-pack-cache-key", key)
        // The counts object maps each group title to its icon count; where titles repeat, the
        // later group's count wins.
        storage.repository.putString("icon-pack-metadata", JSONObject()
            .put("iconCount", stats.iconCount)
            .put("categoryCount", stats.categoryCount)
            .put("coveredComponentCount", stats.coveredComponentCount)
            .put("dynamicCalendarCount", stats.dynamicCalendarCount)
            .put("maskBackCount", stats.maskBackCount)
            .put("maskLayerCount", stats.maskLayerCount)
            .put("uponLayerCount", stats.uponLayerCount)
            .put("maskScale", stats.maskScale)
            .put("counts", JSONObject(groups.associate { it.title to it.icons.size }))
            .toString())
        metadata = null
    }

    /**
     * A missing entry, a non-numeric value or a negative value yields null, which resolveCount
     * takes as the cue to count rows instead.
     */
    suspend fun countFor(name: String): Int? =
        withContext(dispatcher) {
            metadata ?: storage.repository.getString("icon-pack-metadata")?.let {
                JSONObject(it).also { json -> metadata = json }
            }
        }
            ?.optJSONObject("counts")
            ?.opt(name)
            ?.let { (it as? Number)?.toInt() }
            ?.takeIf { it >= 0 }

    fun idFor(name: String): Int =
        idCache.getOrPut(name) { idResolver.iconForAppName(name) }

    fun xmlParser(name: String): XmlResourceParser? {
        val resources = context.resources
        val packageName = packageInfo.packageName
        // getIdentifier returns 0 when the package has no such xml resource, so the 0 check is the
        // not-found case.
        val resourceId = resources.getIdentifier(name, "xml", packageName)
        if (resourceId != 0) return context.resources.getXml(resourceId)
        Log.i("IconPackCache", "Missing res/xml/$name.xml in $packageName")
        return null
    }

    /**
     * Metadata is read first on the default dispatcher, and the locked row count runs on IO only
     * when that gives null.
     */
    suspend fun resolveCount(name: String): Int? = countFor(name) ?: withContext(ioDispatcher) {
        fallbackCount(name)
    }

    // A ready pack is returned as cached; otherwise it is read fresh and stored before use.
    suspend fun loadPack(correctSize: Boolean): IconPackResult {
        val packageName = withContext(dispatcher) { readPackName() }
        val ready = withContext(dispatcher) { isPackReady(correctSize, packageName) }
        // A cached pack reaches the caller with empty calendars and a default MaskConfig, unlike a
        // fresh read.
        if (ready) return withContext(dispatcher) { readCachedPack() }
        val pack = withContext(ioDispatcher) { readFreshPack() }
        withContext(dispatcher) { storePack(pack, packageName) }
        return IconPackResult(
            pack.groups,
            IconPackData(pack.components, pack.data.calendars, pack.data.maskConfig),
            pack.groups.sumOf { group -> group.icons.size }
        )
    }

    fun entryFrom(raw: RawIconEntry): IconEntry {
        // The raw entry's fourth component is dropped; the id is resolved again from the drawable
        // name, and the package is always this pack's.
        val (drawable, name, component, _, order) = raw
        return IconEntry(drawable, name, component, idFor(drawable), packageInfo.packageName, order)
    }

    /**
     * Declared as a member extension, so it can only be called where this cache is in scope.
     */
    fun IconEntry.withPackId(): IconEntry =
        copy(id = idFor(drawable), packageName = packageInfo.packageName)

    // The stored pack has the right size when the database holds as many icons as were stored.
    suspend fun readIconPack(): IconPackResult {
        // A missing iconCount gives -1 and missing metadata gives null; neither can equal a row
        // count, so either case forces a fresh read.
        val stored = storage.repository.getString("icon-pack-metadata")?.let { JSONObject(it).optInt("iconCount", -1) }
        return loadPack(stored == storage.repository.countAllIcons())
    }

    fun fallbackCount(name: String): Int =
        storage.repository.lock.withLock { storage.repository.countIcons("category = ?", arrayOf(name)) }

    // The cache key: an installed update of the pack is read afresh.
    fun readPackName(): String = "${packageInfo.packageName}:${packageInfo.lastUpdateTime}"

    fun isPackReady(correctSize: Boolean, packageName: String): Boolean =
        ready || correctSize && storage.repository.getString("icon-pack-cache-key") == packageName

    // Only the rows are stored, not the calendars and mask layers.
    fun readCachedPack(): IconPackResult = storage.repository.lock.withLock {
        val repository = storage.repository
        // Each category becomes a group that keeps its stored sortIndex, with its rows turned into
        // entries through entryFrom.
        val groups = repository.categories().mapTo(ArrayList()) { category ->
            val rows = repository.queryCategory(category.title, Int.MAX_VALUE, 0, false)
            IconGroup(category.title, rows.mapTo(ArrayList(), ::entryFrom), category.sortIndex)
        }
        val components = repository.appFilters().mapTo(ArrayList()) { ComponentMapping(it.component, it.drawableName) }
        // The stats that writeCache stored with the rows.
        repository.getString("icon-pack-metadata")?.let { JSONObject(it) }?.let { json ->
            statsFlow.value = IconPackStats(json.optInt("iconCount"), json.optInt("categoryCount"), json.optInt("coveredComponentCount"), json.optInt("dynamicCalendarCount"), json.optInt("maskBackCount"), json.optInt("maskLayerCount"), json.optInt("uponLayerCount"), json.optDouble("maskScale", 1.0))
        }
        // Set while the lock is held, so later loads in this instance return the cached data
        // directly.
        ready = true
        IconPackResult(groups, IconPackData(components, emptyList(), MaskConfig()), groups.sumOf { it.icons.size })
    }

    // res/xml/drawable.xml: <category title>, then its <item drawable>s. res/xml/appfilter.xml: <item component
    // drawable>, <calendar component prefix>, <iconback|iconmask|iconupon img1 ...>, <scale factor>.
    fun readFreshPack(): IconPackResult {
        val groups = ArrayList<IconGroup>()
        // An item that comes before any category has no group and is dropped; categories get
        // sortIndex in file order: 0, 1, 2.
        readXml("drawable") { parser ->
            when (parser.name) {
                "category" -> groups += IconGroup(parser.getAttributeValue(null, "title"), ArrayList(), groups.size)
                "item" -> groups.lastOrNull()?.let { group ->
                    val drawable = parser.getAttributeValue(null, "drawable")
                    // Each underscore-separated word is capitalized, so "clock_alarm" becomes
                    // "Clock Alarm".
                    val name = drawable.split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
                    // order is the entry's position within its group, counted from 0.
                    group.icons += IconEntry(drawable, name, group.title, idFor(drawable), packageInfo.packageName, group.icons.size)
                }
            }
        }
        val components = ArrayList<ComponentMapping>()
        val calendars = ArrayList<ComponentMapping>()
        // Only these three tag names collect values; any other unmatched tag finds no list and is
        // skipped.
        val layers = mapOf("iconback" to ArrayList<String>(), "iconmask" to ArrayList(), "iconupon" to ArrayList())
        var scale = 1.0
        readXml("appfilter") { parser ->
            val attribute = { key: String -> parser.getAttributeValue(null, key) }
            when (parser.name) {
                "item" -> components += ComponentMapping(attribute("component"), attribute("drawable"))
                "calendar" -> calendars += ComponentMapping(attribute("component"), attribute("prefix"))
                "scale" -> scale = attribute("factor").toDouble()
                else -> layers[parser.name]?.addAll((0 until parser.attributeCount).map(parser::getAttributeValue))
            }
        }
        val mask = MaskConfig(layers.getValue("iconback"), layers.getValue("iconmask"), layers.getValue("iconupon"), scale)
        return IconPackResult(groups, IconPackData(components, calendars, mask), groups.sumOf { it.icons.size })
    }

    fun readXml(name: String, onTag: (XmlResourceParser) -> Unit) {
        // A missing file gives no parser and no callbacks, which leaves that part empty; use
        // closes the parser at the end or on an exception.
        xmlParser(name)?.use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // onTag sees only start tags, in document order.
                if (parser.eventType == XmlPullParser.START_TAG) onTag(parser)
            }
        }
    }

    suspend fun storePack(pack: IconPackResult, packageName: String) {
        // writeCache also publishes the new stats and clears the cached metadata before ready is
        // set.
        writeCache(pack.groups, pack.data, pack.components, packageName)
        ready = true
        // saveIconPack's bump came before the new metadata: the counts are read again from it.
        storage.repository.iconVersion.value += 1
    }
}
