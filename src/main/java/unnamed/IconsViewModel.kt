/*
 * Builds the screen's UI state by combining StateFlows that are all started eagerly in the
 * ViewModel's scope. Paged icon flows and count flows for "All Icons" and "New Icons" feed an
 * icons section, together with the latest load result. The settings option, status and message
 * flows feed a settings section. Both sections are merged with the app config state and the
 * new-icons map into uiState. Every stateIn has an empty or zero initial value, so uiState holds a
 * value before any loader emits. loadIcons fills _allIconsResult, which pushes a new icons section
 * through the chain.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel that combines all icons and new icons into one UI state.
 */
class IconsViewModel(
    val appComponent: AppComponent,
) : ViewModelBase() {
    /**
     * Latest processed icon result; it starts as an all-zero IconLoadResult and is reset to one
     * when loading fails.
     */
    val _allIconsResult: MutableStateFlow<Any?>
    /**
     * Map merged into uiState; it starts empty.
     */
    val _newIconsResult: MutableStateFlow<Any?>

    /**
     * ViewModel state exposed to UI.
     */
    val uiState: StateFlow<Any?>

    init {
        val random = Random.Default
        // One seed per instance: "All Icons" uses it as is, and "New Icons" uses it XORed with a
        // fixed constant, so the two loaders get different seeds.
        val seed = random.nextLong()
        _allIconsResult = MutableStateFlow<Any?>(IconLoadResult(0, 0, 0))
        _newIconsResult = MutableStateFlow<Any?>(emptyMap<Nothing, Nothing>())
        // Eagerly starts collecting at once, so the loaders run before any UI subscribes.
        val started = SharingStarted.Eagerly
        val noItems = emptyList<Nothing>()
        val allIcons = CoreUtils.stateIn(
            CombinedFlow(
                BlockFlow(IconPageLoader(this, "All Icons", 8, seed, null), 6.toByte()),
                SectionAction(this, "All Icons", null, 2.toByte()),
                1.toByte()
            ),
            ViewModelScopes.scopeOf(this),
            started,
            noItems
        )
        val newIcons = CoreUtils.stateIn(
            CombinedFlow(
                BlockFlow(IconPageLoader(this, "New Icons", 4, seed xor 0x4e455749434f4e53L, null), 6.toByte()),
                SectionAction(this, "New Icons", null, 2.toByte()),
                1.toByte()
            ),
            ViewModelScopes.scopeOf(this),
            started,
            noItems
        )
        val allIconsCount = CoreUtils.stateIn(
            BlockFlow(IconCountLoader(this, "All Icons", null), 6.toByte()),
            ViewModelScopes.scopeOf(this),
            started,
            0
        )
        val newIconsCount = CoreUtils.stateIn(
            BlockFlow(IconCountLoader(this, "New Icons", null), 6.toByte()),
            ViewModelScopes.scopeOf(this),
            started,
            0
        )
        // Recomputed whenever any of the five inputs emits, including a new result from loadIcons.
        val icons = CoreUtils.stateIn(
            CombinedFlow(
                arrayOf<Flow<Any?>>(allIcons, newIcons, allIconsCount, newIconsCount, _allIconsResult),
                IconsCombiner(null, 0.toByte()),
                4.toByte()
            ),
            ViewModelScopes.scopeOf(this),
            started,
            IconsSection(noItems, noItems, 0, 0, IconLoadResult(0, 0, 0))
        )
        val settings = appComponent.settings
        val settingsState = CoreUtils.stateIn(
            CombinedFlow(
                arrayOf<Flow<Any?>>(settings.optionsFlow, settings.statusFlow, settings.messageFlow),
                SettingsCombiner(4, null),
                2.toByte()
            ),
            ViewModelScopes.scopeOf(this),
            started,
            SettingsSection(noItems, ApplyStatus.Idle, null)
        )
        uiState = CoreUtils.stateIn(
            CombinedFlow(
                arrayOf<Flow<Any?>>(icons, settingsState, appComponent.configState, _newIconsResult),
                UiStateCombiner(this, null, 0.toByte()),
                3.toByte()
            ),
            ViewModelScopes.scopeOf(this),
            started,
            UiState(
                noItems,
                noItems,
                0,
                0,
                IconLoadResult(0, 0, 0),
                noItems,
                ApplyStatus.Idle,
                null,
                PendingSelection(),
                null,
                false
            )
        )
        // Two startup tasks of the same class that differ only in their variant byte.
        Coroutines.launch(ViewModelScopes.scopeOf(this), null, null, StartupTask(this, null, 0.toByte()), 3)
        Coroutines.launch(ViewModelScopes.scopeOf(this), null, null, StartupTask(this, null, 1.toByte()), 3)
    }

    /**
     * Loads the icons and publishes the result to [_allIconsResult].
     */
    suspend fun loadIcons(): Unit {
        val allIcons = _allIconsResult
        try {
            val processor = appComponent.iconProcessor
            val source = appComponent.iconSource
            // The raw list is fetched on the source's dispatcher and then processed on the
            // processor's dispatcher; the second step needs the first step's list.
            val icons = Coroutines.withContext(source.dispatcher, IconSourceQuery(source, null, 0.toByte()))
            val result = Coroutines.withContext(processor.dispatcher, IconProcessTask(processor, icons as List<*>, null))
            allIcons.value = result
        } catch (exception: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of publishing a result. Any
            // other exception resets the result to zeros.
            if (exception is CancellationException) throw exception
            allIcons.value = IconLoadResult(0, 0, 0)
        }
        return Unit
    }
}
