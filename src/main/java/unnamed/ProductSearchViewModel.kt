/*
 * Keeps the product search screen's state in a MutableStateFlow. Each write here goes through
 * saveState, which also copies the selection, query, search-expanded flag, mode and premium flag
 * into the saved-state handle. combinedState joins that state with catalog products, account
 * status and usage. syncInventory loads and prepares products off the main thread and hands them
 * to applyItems, which prunes the selection and restores a saved preview. prepareResult checks
 * boot-state gates before it builds an export intent.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow

class ProductSearchViewModel(private val dependencies: AppDependencies, savedState: SavedValues) : ViewModelBase() {
    /**
     * A negative configured limit is clamped, so -1 becomes 0.
     */
    val maxSelectionCount = dependencies.config.limits.maxSelected.coerceAtLeast(0)
    /**
     * In the initializer below, the constructor parameter shadows this property, so restoration
     * reads the raw SavedValues.
     */
    private val savedState = PreviewStateStore(savedState)
    /**
     * Missing keys fall back to an empty selection, an empty query, collapsed search, hidden
     * premium products and Free mode, which is also used when the stored name matches no entry.
     * Items, error, loading and preview always start empty.
     */
    @JvmField val uiState: MutableStateFlow<ProductSearchState> = MutableStateFlow(ProductSearchState(
        items = emptyList(),
        selected = (savedState.get("selected") as ArrayList<String>?)?.toSet() ?: emptySet(),
        query = (savedState.get("query") as String?).orEmpty(),
        searchExpanded = (savedState.get("searchExpanded") as Boolean?) ?: false,
        error = null,
        loading = false,
        preview = null,
        status = ProductMode.entries.firstOrNull { it.name == savedState.get("mode") } ?: ProductMode.Free,
        showPremium = (savedState.get("showPremiumProducts") as Boolean?) ?: false,
    ))
    val combinedState: StateFlow<Any?>

    init {
        // Eager sharing starts collecting at construction. Products start as an empty list and
        // account status starts as null.
        val products = CoreUtils.stateIn(dependencies.catalog.products, ViewModelScopes.scopeOf(this), SharingStarted.Eagerly, emptyList<CatalogProduct>())
        val accountStatus = CoreUtils.stateIn(AccountStatusFlow(dependencies.account.status, 3), ViewModelScopes.scopeOf(this), SharingStarted.Eagerly, null)
        val usage = dependencies.usage
        val lastSyncedTimestamp = dependencies.appInfo.timestamp
        val clearedItems = UsageDatabase.getInstance(usage.context).usageDao.observe()
        val currentSync = usage.services.preferences.cache.updates
        val transform = UsageTransform(usage, lastSyncedTimestamp, maxSelectionCount, null)
        val usageFlow = CombinedFlow(arrayOf<Flow<Any?>>(clearedItems, currentSync), transform, 1)
        val usageState = CoreUtils.stateIn(UsageFlow(usageFlow, 5), ViewModelScopes.scopeOf(this), SharingStarted.Eagerly, null)
        val screenTransform = ScreenStateTransform(this, null, 1)
        val flows = arrayOf<Flow<Any?>>(uiState, products, accountStatus, usageState)
        // The four flows are passed in a fixed order (uiState, products, account status, usage) to
        // ScreenStateTransform.
        val combined = CombinedFlow(flows, screenTransform, 3)

        // The seed value reuses the restored query, selection, mode and premium flag, so the first
        // value already matches the saved state. Both the selection limit and the total slots
        // start at maxSelectionCount, and the remaining slots start at 0.
        val current = uiState.value
        val initialList = emptyList<String>()
        combinedState = CoreUtils.stateIn(
            combined,
            ViewModelScopes.scopeOf(this),
            SharingStarted.Eagerly,
            ProductSearchScreenState(
                inventoryItems = initialList,
                selectedItems = initialList,
                selectedIds = current.selected,
                query = current.query,
                searchExpanded = current.searchExpanded,
                itemToOpen = null,
                isLoading = false,
                errorMessage = null,
                status = current.status,
                showPremium = current.showPremium,
                selection = initialList,
                upsell = emptyMap(),
                remainingSlots = 0,
                selectionLimit = maxSelectionCount,
                totalSlots = maxSelectionCount,
                missingSelectedData = false,
            )
        )
    }

    /**
     * Clears the preview in two places: the separately stored bundle and the in-memory state.
     */
    fun reset() {
        savedState.setPreview(null)
        saveState(uiState.value.copy(preview = null))
    }

    /**
     * Shows the loading flag and a preparing message (the premium variant when needed). On a gate
     * failure or an exception it clears loading, sets an error message and returns null.
     */
    suspend fun prepareResult(preview: ExportPreview, bootState: BootState, selectedIds: String, messages: ExportMessages): ExportResult? {
        setLoading(true)
        val premium = preview.premium
        setErrorMessage(if (premium) messages.preparingPremium else messages.preparing)
        try {
            val appInfo = dependencies.appInfo
            val config = dependencies.config
            val timestamp = appInfo.timestamp
            val features = bootState.features
            val availableFrom = bootState.availableFrom
            // Example: with exportEnabled true, availableFrom 1000 and timestamp 900, export is
            // disabled and the message becomes unavailableUntil(1000).
            val enabled = features.exportEnabled && (availableFrom == null || timestamp >= availableFrom)
            if (!enabled || (premium && !bootState.features.premiumExportEnabled)) {
                setErrorMessage(
                    if (availableFrom != null) messages.unavailableUntil(availableFrom)
                    else messages.unavailable
                )
                setLoading(false)
                return null
            }
            val exportService = dependencies.exportService
            val products = preview.products
            // A template from the boot state wins over a non-blank configured one
            val template = (if (premium) bootState.premiumExportTemplate else bootState.exportTemplate)
                ?: (if (premium) config.premiumExportTemplate else config.exportTemplate).takeUnless { it.isBlank() }
            // The premium target falls back to the standard target when it is blank.
            val target = if (premium) config.premiumExportTarget.ifBlank { config.exportTarget } else config.exportTarget
            val identifier = dependencies.appInfo.identifier
            // The account query runs on IO, and only for premium exports.
            val accountValue = if (premium) {
                Coroutines.withContext(Dispatchers.IO, AccountQuery(1, null, dependencies.account)) as String
            } else {
                null
            }
            val intent = Coroutines.withContext(
                exportService.dispatcher,
                BuildExportIntentTask(exportService, premium, products, selectedIds, template, identifier, accountValue, target, null)
            ) as Intent
            return ExportResult(intent, preview)
        } catch (ex: CancellationException) {
            // Cancellation clears loading and is rethrown, so it propagates instead of being shown
            // as a failed export.
            setLoading(false)
            throw ex
        } catch (ex: Exception) {
            setErrorMessage(
                if (preview.premium) messages.premiumFailed else messages.failed
            )
            setLoading(false)
            return null
        }
    }

    /**
     * Products are loaded on the repository's dispatcher and then prepared on the export service's
     * dispatcher. On success the message is cleared even when showLoading is false.
     */
    suspend fun syncInventory(loadingMessage: String?, failureMessage: String?, showLoading: Boolean, resetSelection: Boolean) {
        try {
            if (showLoading) {
                setLoading(true)
                setErrorMessage(loadingMessage)
            }
            val exportService = dependencies.exportService
            val repository = dependencies.productRepository
            val loaded = Coroutines.withContext(repository.dispatcher, LoadProductsTask(repository, null, 0)) as List<*>
            val items = Coroutines.withContext(exportService.dispatcher, PrepareProductsTask(loaded, exportService, null)) as List<CatalogProduct>
            applyItems(items = items, resetSelection = resetSelection)
            setErrorMessage(null)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            setErrorMessage(failureMessage)
        } finally {
            // Runs on success, failure and cancellation, so a shown loading flag is always turned
            // off.
            if (showLoading) setLoading(false)
        }
    }

    fun setLoading(value: Boolean) {
        saveState(uiState.value.copy(loading = value))
    }

    /**
     * Without a reset, only selected ids that are still in items are kept, in their current order.
     * Example: selection {a,b,c} with items a and c gives {a,c}.
     */
    fun applyItems(items: List<CatalogProduct>, resetSelection: Boolean) {
        val state = uiState.value
        val nextSelection: Set<String> = if (resetSelection) {
            emptySet()
        } else {
            val currentKeys = items.map { it.id }.toSet()
            state.selected.filterTo(LinkedHashSet()) { key -> currentKeys.contains(key) }
        }
        // The saved preview is restored only while all of its products are still present
        val preview = if (resetSelection) {
            null
        } else {
            // A null exportId yields no preview but leaves the bundle stored. Empty components, or
            // components that no longer match items, clear the stored preview. Example: components
            // [p1,p2] with only p1 loaded clears it.
            val bundle = savedState.handle.get("preview") as Bundle?
            if (bundle != null) {
                val components = bundle.getStringArrayList("components") ?: emptyList()
                val exportId = bundle.getString("exportId")
                if (exportId != null) {
                    val byId = items.associateBy { it.id }
                    if (components.isNotEmpty()) {
                        if (components.all { byId.containsKey(it) }) {
                            val premium = bundle.getBoolean("premium")
                            ExportPreview(premium, components.map { byId.getValue(it) }, exportId)
                        } else {
                            savedState.setPreview(null)
                            null
                        }
                    } else {
                        savedState.setPreview(null)
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        }
        saveState(state.copy(items = items, selected = nextSelection, preview = preview))
        // Clearing happens after the new state is saved, so the stored preview also goes away on
        // reset.
        if (resetSelection) savedState.setPreview(null)
    }

    /**
     * The flow is updated first. Items, error, loading and preview are not written to the handle,
     * and the preview is persisted separately through setPreview.
     */
    fun saveState(next: ProductSearchState) {
        uiState.value = next
        val handle = savedState.handle
        // Stored as an ArrayList, which matches the cast used when the state is restored.
        handle.set(ArrayList(next.selected), "selected")
        handle.set(next.query, "query")
        handle.set(next.searchExpanded, "searchExpanded")
        // Stored by enum name, so a renamed or removed mode restores as Free.
        handle.set(next.status.name, "mode")
        handle.set(next.showPremium, "showPremiumProducts")
    }

    fun setErrorMessage(message: String?) {
        saveState(uiState.value.copy(error = message))
    }
}
