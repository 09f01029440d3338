package unnamed

import android.content.Context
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

class IconPackCache(
    val context: Context,
    val packageInfo: PackageInfo,
    val storage: StorageHolder,
    val idResolver: IdResolver
) {
    private val dispatcher = Dispatchers.Default
    private val ioDispatcher = Dispatchers.IO

    private val idCache = ConcurrentHashMap<String, Int>()
    private val statsFlow = MutableStateFlow(IconPackStats())
    val stats: StateFlow<IconPackStats> = statsFlow.asStateFlow()
    var ready = false
    val mutex = Mutex()
    var metadata: JSONObject? = null

    suspend fun load() {
        withContext(dispatcher) { readIconPack() }
    }

    suspend fun writeCache(groups: ArrayList<IconGroup>, packData: IconPackData, components: ArrayList<ComponentMapping>, key: String) {
        storage.repository.saveIconPack(
            groups.asSequence().map { it.toCategoryRow() },
            sequence { for (group in groups) for (icon in group.icons) yield(icon.toIconRow(group)) },
            components.asSequence().map { it.toComponentRow() }
        )
        // Icons are summed across groups, e.g. groups of 3 and 5 icons give iconCount 8 and
        // categoryCount 2.
        val stats = IconPackStats(groups.sumOf { it.icons.size }, groups.size, components.size, packData.calendars.size, packData.maskConfig.backImages.size, packData.maskConfig.maskImages.size, packData.maskConfig.uponImages.size, packData.maskConfig.scale)
        statsFlow.value = stats
        // Written only after the rows are saved, so if saving throws, the old key and metadata
        // stay in place.
        storage.repository.putString("icon-pack-cache-key", key)
        storage.repository.putString("icon-pack-metadata", JSONObject()
            .put("iconCount", stats.iconCount)
            .put("categoryCount", stats.categoryCount)
            .put("coveredComponentCount", stats.coveredComponentCount)
            .put("dynamicCalendarCount", stats.dynamicCalendarCount)
            .put("maskBackCount", stats.maskBackCount)
            .put("maskLayerCount", stats.maskLayerCount)
            .put("uponLayerCount", stats.uponLayerCount)
            .put("maskScale", stats.maskScale)
            .toString())
    }

    /**
     * Parses the stored metadata once and keeps it in `metadata`. A missing, non-numeric or
     * negative count gives null.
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

    /**
     * Memoizes the resolver result per name. Under contention the resolver may run more than once,
     * but only one value is kept.
     */
    fun idFor(name: String): Int =
        idCache.getOrPut(name) { idResolver.iconForAppName(name) }

    fun xmlParser(name: String): XmlResourceParser? {
        val resources = context.resources
        val packageName = packageInfo.packageName
        val resourceId = resources.getIdentifier(name, "xml", packageName)
        // `getIdentifier` returns 0 when no such XML resource exists.
        if (resourceId != 0) return context.resources.getXml(resourceId)
        Log.i("IconPackCache", "Missing res/xml/$name.xml in $packageName")
        return null
    }

    /**
     * Only when no usable stored count exists is `fallbackCount` run, on the IO dispatcher.
     */
    suspend fun resolveCount(name: String): Int? = countFor(name) ?: withContext(ioDispatcher) {
        fallbackCount(name)
    }

    // A ready pack is returned as cached; otherwise it is read fresh and stored before use.
    suspend fun loadPack(correctSize: Boolean): IconPackResult {
        val packageName = withContext(dispatcher) { readPackName() }
        val ready = withContext(dispatcher) { isPackReady(correctSize, packageName) }
        if (ready) return withContext(dispatcher) { readCachedPack() }
        val pack = withContext(ioDispatcher) { readFreshPack() }
        withContext(dispatcher) { storePack(pack, packageName) }
        // The total counts icons over all groups.
        return IconPackResult(
            pack.groups,
            IconPackData(pack.components, pack.data.calendars, pack.data.maskConfig),
            pack.groups.sumOf { group -> group.icons.size }
        )
    }

    fun entryFrom(raw: RawIconEntry): IconEntry {
        // The fourth field of the raw entry is ignored.
        val (drawable, name, component, _, order) = raw
        return IconEntry(drawable, name, component, idFor(drawable), packageInfo.packageName, order)
    }

    fun IconEntry.withPackId(): IconEntry =
        copy(id = idFor(drawable), packageName = packageInfo.packageName)
}
