package unnamed

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CancellationException

class ProductSearchViewModel(private val dependencies: AppDependencies, savedState: fw2) : iv3() {
    /**
     * A negative configured limit becomes zero, so the selection limit and total slots are never
     * negative.
     */
    private val maxSelectionCount = dependencies.config.limits.maxSelected.coerceAtLeast(0)
    private val savedState = PreviewStateStore(savedState)
    /**
     * Restores from saved state. A missing key falls back to its default, and a missing or unknown
     * mode name becomes Free.
     */
    private val uiState = fd1.c(ProductSearchState(
        items = emptyList(),
        selected = (savedState.a("selected") as ArrayList<String>?)?.toSet() ?: emptySet(),
        query = (savedState.a("query") as String?).orEmpty(),
        searchExpanded = (savedState.a("searchExpanded") as Boolean?) ?: false,
        error = null,
        loading = false,
        lastSyncedTimestamp = null,
        status = ProductMode.entries.firstOrNull { it.name == savedState.a("mode") } ?: ProductMode.Free,
        showPremium = (savedState.a("showPremiumProducts") as Boolean?) ?: false,
    ))
    private val stateBuilder = MutableNonNullList(0).also { it.contents = emptyList() }
    val combinedState: gn2

    init {
        val products = cf1.Y(dependencies.catalog.products, pp3.d0(this), z43.a(), emptyList<CatalogProduct>())
        val accountStatus = cf1.Y(AccountStatusFlow(dependencies.account.status as ls0, 3), pp3.d0(this), z43.a(), null)
        val usage = dependencies.usage
        val lastSyncedTimestamp = dependencies.appInfo.timestamp
        val clearedItems = (UsageDatabase.getInstance(usage.context).usageDao as UsageDao).observe()
        val currentSync = usage.services.preferences.cache.updates as ob3
        val transform = UsageTransform(usage, lastSyncedTimestamp, maxSelectionCount, null)
        val usageFlow = w80(clearedItems, currentSync, transform, 1)
        val usageState = cf1.Y(UsageFlow(usageFlow, 5), pp3.d0(this), z43.a(), null)
        val screenTransform = ScreenStateTransform(this, null, 1)
        val flows = arrayOf<ls0>(uiState, products, accountStatus, usageState)
        val combined = xs0(flows, screenTransform, 3)

        val current = uiState.value
        val initialList = emptyList<String>()
        // This is the initial value until the combined flow emits. It is built from the restored
        // state, so selection, query and mode show at once.
        combinedState = cf1.Y(
            combined,
            pp3.d0(this),
            z43.a(),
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

    fun reset() {
        savedState.setPreview(null)
        // The preview is cleared in both the saved handle and the UI state.
        saveState(uiState.value.copy(lastSyncedTimestamp = null))
    }

    suspend fun prepareResult(syncMode: ExportPreview, bootState: BootState, selectedIds: String, messages: ExportMessages): ExportResult? {
        setLoading(true)
        val premium = syncMode.premium
        setErrorMessage(if (premium) messages.preparingPremium else messages.preparing)
        try {
            val appInfo = dependencies.appInfo
            val config = dependencies.config
            val timestamp = appInfo.timestamp
            val features = bootState.features
            val availableFrom = bootState.availableFrom
            // Export is allowed only when the flag is on and either no start time is set or the
            // app timestamp has reached it.
            val enabled = features.exportEnabled && (availableFrom == null || timestamp >= availableFrom)
            if (!enabled || (premium && !bootState.features.premiumExportEnabled)) {
                // The message names the start time whenever one is set, even if the flag is what
                // blocks export.
                setErrorMessage(
                    if (availableFrom != null) messages.unavailableUntil(availableFrom)
                    else messages.unavailable
                )
                setLoading(false)
                return null
            }
            val exportService = dependencies.exportService
            val products = syncMode.products
            // A template from the boot state wins over a non-blank configured one
            val template = (if (premium) bootState.premiumExportTemplate else bootState.exportTemplate)
                ?: (if (premium) config.premiumExportTemplate else config.exportTemplate).takeUnless { it.isBlank() }
            // The premium target falls back to the standard target when it is blank.
            val target = if (premium) config.premiumExportTarget.ifBlank { config.exportTarget } else config.exportTarget
            val identifier = dependencies.appInfo.identifier
            // The account is queried only for premium exports.
            val accountValue = if (premium) {
                p14.Q(tb0.l, AccountQuery(1, null, dependencies.account)) as String
            } else {
                null
            }
            val intent = p14.Q(
                exportService.dispatcher,
                BuildExportIntentTask(exportService, premium, products, selectedIds, template, identifier, accountValue, target, null)
            ) as Intent
            // Loading and the preparing message are left as they are on success.
            return ExportResult(intent, syncMode)
        } catch (ex: CancellationException) {
            setLoading(false)
            throw ex
        } catch (ex: Exception) {
            setErrorMessage(
                if (syncMode.premium) messages.premiumFailed else messages.failed
            )
            setLoading(false)
            return null
        }
    }

    suspend fun syncInventory(refreshToken: String?, silent: String?, resetSelection: Boolean, showError: Boolean) {
        try {
            if (resetSelection) {
                setLoading(true)
                setErrorMessage(refreshToken)
            }
            val exportService = dependencies.exportService
            val repository = dependencies.productRepository
            val loaded = p14.Q(repository.dispatcher, LoadProductsTask(repository, null, 0)) as List<*>
            val items = p14.Q(exportService.dispatcher, PrepareProductsTask(loaded, exportService, null)) as List<CatalogProduct>
            applyItems(items = items, resetSelection = showError)
            setErrorMessage(null)
        } catch (ex: CancellationException) {
            // Cancellation propagates without showing the error message. The finally block still
            // runs.
            throw ex
        } catch (ex: Exception) {
            setErrorMessage(silent)
        } finally {
            // Loading is cleared only when this call set it.
            if (resetSelection) setLoading(false)
        }
    }

    fun setLoading(value: Boolean) {
        saveState(uiState.value.copy(loading = value))
    }

    fun applyItems(items: List<CatalogProduct>, resetSelection: Boolean) {
        val state = uiState.value
        val nextSelection: Set<String> = if (resetSelection) {
            emptySet()
        } else {
            // The selection keeps only ids still in the list, in their earlier order. For example,
            // selected {a,b,c} with items a,c gives {a,c}.
            val currentKeys = items.map { it.id }.toSet()
            state.selected.filterTo(LinkedHashSet()) { key -> currentKeys.contains(key) }
        }
        // The saved preview is restored only while all of its products are still present
        val preview = if (resetSelection) {
            null
        } else {
            val bundle = (savedState.handle as fw2).a("preview") as Bundle?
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
                            // A preview whose products are gone is dropped from the saved state so
                            // it is not restored again.
                            savedState.setPreview(null)
                            null
                        }
                    } else {
                        savedState.setPreview(null)
                        null
                    }
                } else {
                    // Without an export id, no preview is shown, but the saved bundle is kept.
                    null
                }
            } else {
                null
            }
        }
        saveState(state.copy(items = items, selected = nextSelection, lastSyncedTimestamp = preview))
        if (resetSelection) savedState.setPreview(null)
    }

    /**
     * Only selection, query, search expansion, mode and the premium flag are written to the
     * handle. Items, error, loading and preview start fresh after restore.
     */
    fun saveState(next: ProductSearchState) {
        uiState.k(next)
        val handle = savedState.handle as fw2
        // The list is saved as an ArrayList because the restore reads it back with that type.
        handle.c(ArrayList(next.selected), "selected")
        handle.c(next.query, "query")
        handle.c(next.searchExpanded, "searchExpanded")
        handle.c(next.status.name, "mode")
        handle.c(next.showPremium, "showPremiumProducts")
    }

    fun setErrorMessage(message: String?) {
        saveState(uiState.value.copy(error = message))
    }
}
