/*
 * Wires the icons screen's data: AppComponent builds the source, processor and settings over one
 * repository, pack and preference store. The SuspendTask classes are flow bodies. The loaders emit
 * a category page or count again whenever the catalogue's icon version changes. The combiners turn
 * arrays of latest values into IconsSection, SettingsSection and finally UiState. StartupTask
 * loads the pack and tracks the New Icons map. PreferencesStore serialises edits with a Mutex and
 * publishes each result on its cache's StateFlow.
 */
package unnamed

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The icons screen's parts, made on the app's catalogue and pack. */
class AppComponent(
    val repository: IconRepository,
    val pack: IconPackCache,
    val preferences: PreferencesStore = PreferencesStore(),
) {
    val iconSource = IconSource(repository, pack)
    val iconProcessor = IconProcessor(pack)
    val settings = IconSettings(preferences)
    /**
     * Shares the pack's StateFlow, so the screen sees new stats as the pack publishes them.
     */
    val configState: StateFlow<IconPackStats> = pack.stats
}

/** Reads the pack's icons into the catalogue and lists them, on IO. */
class IconSource(val repository: IconRepository, val pack: IconPackCache) {
    /**
     * IO because reading the pack and querying SQLite block the thread.
     */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
}

/** Resolves the listed icons to their drawables, off the main thread. */
class IconProcessor(val pack: IconPackCache) {
    val dispatcher: CoroutineDispatcher = Dispatchers.Default
}

/** The settings section reads the preferences; status and message are set by the screen. */
class IconSettings(val preferences: PreferencesStore) {
    val optionsFlow = preferences.cache.updates
    /**
     * Starts Idle with no message until the screen sets them.
     */
    val statusFlow = MutableStateFlow<Any?>(ApplyStatus.Idle)
    val messageFlow = MutableStateFlow<Any?>(null)
}

/** The preferences store: every edit goes through StateUpdateContinuation (variant 1 inside 0). */
class PreferencesStore {
    val cache = PreferencesCache()
    val mutex = Mutex()

    /**
     * The mutex makes read, transform and write one step, so two concurrent edits cannot both
     * start from the same old value and lose one.
     */
    suspend fun updateData(transform: (Any?, Any?) -> Any?): PreferencesSnapshot = mutex.withLock {
        val updated = StateUpdateContinuation(transform, null, 0).call(cache.updates.value) as PreferencesSnapshot
        // Published before the lock is released, so the next edit reads this result.
        cache.updates.value = updated
        updated
    }

    suspend fun edit(block: (Any?, Any?) -> Any?): PreferencesSnapshot =
        updateData(StateUpdateContinuation(block, null, 1))
}

class PreferencesCache {
    /**
     * The first snapshot is empty and starts frozen, so set on it throws.
     */
    val updates = MutableStateFlow<Any?>(PreferencesSnapshot(LinkedHashMap(), true))
}

class PreferencesSnapshot(val map: MutableMap<String, Any?>, startFrozen: Boolean) {
    val frozen = FrozenFlag(AtomicBoolean(startFrozen))

    /**
     * A read-only view over the live map, not a copy: later sets show through it.
     */
    fun asMap(): Map<String, Any?> = Collections.unmodifiableMap(map)

    operator fun set(key: String, value: Any?) {
        // Writes are refused once frozen; the flag is atomic so a freeze from another thread is
        // seen here.
        check(!frozen.flag.get()) { "Preferences are frozen once the edit has returned" }
        map[key] = value
    }
}

class FrozenFlag(val flag: AtomicBoolean)

data class IconLoadResult(val icons: Int, val resolved: Int, val missing: Int)

data class IconsSection(
    val allIcons: List<*>,
    val newIcons: List<*>,
    val allIconsCount: Int,
    val newIconsCount: Int,
    val loadResult: IconLoadResult,
)

data class SettingsSection(val options: List<*>, val status: ApplyStatus, val message: String?)

enum class ApplyStatus { Idle }

class PendingSelection

data class UiState(
    val allIcons: List<*>,
    val newIcons: List<*>,
    val allIconsCount: Int,
    val newIconsCount: Int,
    val loadResult: IconLoadResult,
    val options: List<*>,
    val applyStatus: ApplyStatus,
    val message: String?,
    val pendingSelection: PendingSelection,
    val config: Any?,
    val hasNewIcons: Boolean,
)

/** Runs the collector's block in the coroutineScope that StateUpdateContinuation variant 3 opens. */
class CollectorBlock(val collector: Any?, val block: (Any?, Any?) -> Any?, completion: Continuation?, variant: Byte) :
    SuspendTask() {
    override suspend fun run(argument: Any?): Any? = block.call(collector)
}

/**
 * The defaults read the whole category; the lock serialises the query with other catalogue access.
 */
fun IconRepository.iconsOf(category: String, limit: Int = Int.MAX_VALUE, offset: Int = 0): List<RawIconEntry> =
    lock.withLock { queryCategory(category, limit, offset, false) }

/** Emits a page of [size] rows of the category at an offset drawn from [seed], again on each catalogue change. */
class IconPageLoader(val viewModel: IconsViewModel, val category: String, val size: Int, val seed: Long, completion: Continuation?) :
    SuspendTask() {
    @Suppress("UNCHECKED_CAST")
    override suspend fun run(argument: Any?): Any? {
        val repository = viewModel.appComponent.repository
        (argument as FlowCollector<Any?>).emitAll(repository.observe(repository.iconVersion) {
            // The count and the page below are read under two separate holds of the lock.
            val count = repository.lock.withLock { repository.countIcons("category = ?", arrayOf(category)) }
            // With 25 icons and size 10, nextInt(16) picks an offset from 0 to 15, so the page
            // still has 10 rows; with 10 or fewer icons the offset is 0. The same seed gives the
            // same offset while the count is unchanged.
            repository.iconsOf(category, size, if (count > size) Random(seed).nextInt(count - size + 1) else 0)
        })
        return Unit
    }
}

/** The section's rows as the pack's entries, with their drawable ids. */
class SectionAction(val viewModel: IconsViewModel, val category: String, completion: Continuation?, variant: Byte) :
    SuspendTask() {
    /**
     * argument[0] holds the raw rows; each becomes a pack entry carrying its drawable id.
     */
    override suspend fun run(argument: Any?): Any? =
        ((argument as Array<*>)[0] as List<*>).map { viewModel.appComponent.pack.entryFrom(it as RawIconEntry) }
}

/** Emits the category's icon count (the pack's stored count, else the catalogue's), again on each catalogue change. */
class IconCountLoader(val viewModel: IconsViewModel, val category: String, completion: Continuation?) : SuspendTask() {
    @Suppress("UNCHECKED_CAST")
    override suspend fun run(argument: Any?): Any? {
        val repository = viewModel.appComponent.repository
        (argument as FlowCollector<Any?>).emitAll(repository.observe(repository.iconVersion) {
            // A category with no count emits 0.
            viewModel.appComponent.pack.resolveCount(category) ?: 0
        })
        return Unit
    }
}

class IconsCombiner(completion: Continuation?, variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // Values arrive in source order: all icons, new icons, their two counts, then the load
        // result; any other order fails the casts.
        val values = argument as Array<*>
        return IconsSection(
            values[0] as List<*>, values[1] as List<*>, values[2] as Int, values[3] as Int, values[4] as IconLoadResult
        )
    }
}

/** Options are the preference entries as (key, value) pairs. */
class SettingsCombiner(arity: Int, completion: Continuation?) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val values = argument as Array<*>
        // Preferences become key-value pairs in the map's iteration order.
        return SettingsSection((values[0] as PreferencesSnapshot).asMap().toList(), values[1] as ApplyStatus, values[2] as String?)
    }
}

class UiStateCombiner(val viewModel: IconsViewModel, completion: Continuation?, variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val values = argument as Array<*>
        val icons = values[0] as IconsSection
        val settings = values[1] as SettingsSection
        // Only whether the New Icons map has entries reaches the UI; index 2 is passed through
        // unchanged as the config.
        val newIcons = values[3] as Map<*, *>
        return UiState(
            icons.allIcons, icons.newIcons, icons.allIconsCount, icons.newIconsCount, icons.loadResult,
            settings.options, settings.status, settings.message, PendingSelection(), values[2], newIcons.isNotEmpty()
        )
    }
}

/** 0 loads the icons; 1 keeps the New Icons' drawable ids (name to id) in _newIconsResult. */
class StartupTask(val viewModel: IconsViewModel, completion: Continuation?, val variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // Variant 0 returns after one load; any other variant returns only when the collection
        // below ends.
        if (variant.toInt() == 0) return viewModel.loadIcons()
        val repository = viewModel.appComponent.repository
        repository.observe(repository.iconVersion) {
            // associate keeps the last id when one drawable name appears twice in New Icons.
            repository.iconsOf("New Icons").associate { it.drawableName to viewModel.appComponent.pack.idFor(it.drawableName) }
        }.collect { viewModel._newIconsResult.value = it }
        return Unit
    }
}

/** Reads the pack into the catalogue, then lists all of its icons. */
class IconSourceQuery(val source: IconSource, completion: Continuation?, variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // Loading comes first so the listing below reads what the pack just stored.
        source.pack.load()
        return source.repository.iconsOf("All Icons")
    }
}

/** Counts the icons, those whose drawable the pack resolves and those it does not. */
class IconProcessTask(val processor: IconProcessor, val icons: List<*>, completion: Continuation?) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val entries = icons.map { processor.pack.entryFrom(it as RawIconEntry) }
        // Id 0 counts as missing: 5 icons of which 3 have a non-zero id give IconLoadResult(5, 3,
        // 2).
        val resolved = entries.count { it.id != 0 }
        return IconLoadResult(entries.size, resolved, entries.size - resolved)
    }
}
