/*
 * Plain values for the icon-request screen: the app catalogue, the view model's stored search
 * state, the screen state derived from it, quota usage and the export preview. ProductSearchState
 * is what the view model keeps, and its copy helper lets Java callers replace chosen fields and
 * keep the rest by bit mask. ScreenStateTransform turns it into ProductSearchScreenState for
 * rendering. PreviewStateStore writes the shown preview into SavedValues under "preview", so it
 * survives in the saved state.
 */
package unnamed

import android.os.Bundle

enum class ProductMode { Free, Premium }

/** An app the user can ask icons for: id is its launcher component, details its label. */
class CatalogProduct(@JvmField val id: String, val details: String)

/**
 * A catalogue row as LoadCatalogTask writes it to JSON, with time stored as the "time" number.
 */
class CatalogEntry(val id: String, val details: String, val time: Long)

/**
 * The stored state. ScreenStateTransform filters items by the trimmed query and resolves selected
 * ids against items, so an id with no matching item is kept here but dropped from the screen.
 */
data class ProductSearchState(
    val items: List<CatalogProduct>,
    @JvmField val selected: Set<String>,
    val query: String,
    val searchExpanded: Boolean,
    val error: String?,
    val loading: Boolean,
    val preview: ExportPreview?,
    @JvmField val status: ProductMode,
    val showPremium: Boolean,
) {
    companion object {
        /** The Java handlers' copy: where bit i of [keep] is set, field i keeps its value from [state]. */
        @JvmStatic
        fun copy(
            state: ProductSearchState, items: List<CatalogProduct>?, selected: Set<String>?, query: String?,
            searchExpanded: Boolean, error: String?, loading: Boolean, preview: ExportPreview?,
            status: ProductMode?, showPremium: Boolean, keep: Int,
        ): ProductSearchState {
            // Bit i matches the i-th constructor parameter in declaration order, e.g. keep = 0b101
            // keeps items and query and takes selected from the argument.
            fun kept(bit: Int) = keep and (1 shl bit) != 0
            // A non-null field whose bit is clear takes its argument through !!, so passing null
            // there throws NullPointerException; error and preview take null as a new value.
            return ProductSearchState(
                if (kept(0)) state.items else items!!,
                if (kept(1)) state.selected else selected!!,
                if (kept(2)) state.query else query!!,
                if (kept(3)) state.searchExpanded else searchExpanded,
                if (kept(4)) state.error else error,
                if (kept(5)) state.loading else loading,
                if (kept(6)) state.preview else preview,
                if (kept(7)) state.status else status!!,
                if (kept(8)) state.showPremium else showPremium,
            )
        }
    }
}

/**
 * Built by ScreenStateTransform. It is a data class, so an unchanged result compares equal to the
 * previous one.
 */
data class ProductSearchScreenState(
    val inventoryItems: List<Any>,
    val selectedItems: List<Any>,
    val selectedIds: Set<String>,
    val query: String,
    val searchExpanded: Boolean,
    val itemToOpen: ExportPreview?,
    val isLoading: Boolean,
    val errorMessage: String?,
    val status: ProductMode,
    val showPremium: Boolean,
    val selection: List<Any>,
    val upsell: Map<String, String>,
    val remainingSlots: Int,
    @JvmField val selectionLimit: Int,
    val totalSlots: Int,
    val missingSelectedData: Boolean,
)

/** Requests sent since the quota period began, out of [totalSlots]. */
data class UsageInfo(val used: Int, val remainingSlots: Int, val totalSlots: Int)

/**
 * Only the product ids, exportId and premium are saved by PreviewStateStore; the labels in details
 * are not.
 */
class ExportPreview(val premium: Boolean, val products: List<CatalogProduct>, val exportId: String)

class ExportResult(val intent: android.content.Intent, val preview: ExportPreview)

class ExportFeatures(val exportEnabled: Boolean, val premiumExportEnabled: Boolean)

class BootState(
    val features: ExportFeatures,
    val availableFrom: Long?,
    val exportTemplate: String?,
    val premiumExportTemplate: String?,
)

class ExportMessages(
    val preparing: String,
    val preparingPremium: String,
    val unavailable: String,
    val unavailableUntil: (Long) -> String,
    val failed: String,
    val premiumFailed: String,
)

/** Keeps the shown export preview in the saved state as a bundle of its product ids. */
class PreviewStateStore(val handle: SavedValues) {
    fun setPreview(preview: ExportPreview?) {
        // A null preview stores null under "preview" and so clears it; otherwise the bundle holds
        // the product ids under "components" in their list order.
        handle.set(preview?.let {
            Bundle().apply {
                putStringArrayList("components", ArrayList(it.products.map { product -> product.id }))
                putString("exportId", it.exportId)
                putBoolean("premium", it.premium)
            }
        }, "preview")
    }
}
