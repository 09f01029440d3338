/*
 * Suspending steps of the icon-request flow: list the launcher activities, turn them into a sorted
 * product list, count quota usage, derive the screen state, build the send intent and write the
 * catalogue file. Each step is a SuspendTask whose run takes one argument. The two transforms
 * expect an Array of upstream values in a fixed order: usage times then preferences for the quota,
 * and state, offers, premium flag, usage for the screen. The flow wrappers emit only when the
 * value changes, so downstream work does not repeat for equal values.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/** The device's launcher activities. */
class LoadProductsTask(val repository: ProductRepository, completion: Continuation?, val variant: Byte) : SuspendTask() {
    /**
     * Flags 0 asks for no extra match filtering; the List<ResolveInfo> returned is what
     * PrepareProductsTask takes as loaded.
     */
    override suspend fun run(argument: Any?): Any? =
        repository.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
}

/** One product per component, labelled, sorted by label. */
class PrepareProductsTask(val loaded: List<*>, val exportService: ExportService, completion: Continuation?) : SuspendTask() {
    /**
     * Each element is cast to ResolveInfo, so any other type throws ClassCastException. distinctBy
     * keeps the first product for each id, and sorting by the lowercased label puts "apple" before
     * "Banana".
     */
    override suspend fun run(argument: Any?): Any? = loaded.map {
        val info = it as ResolveInfo
        // flattenToString gives "package/class" with the full class name, which becomes the
        // product id.
        val component = ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString()
        CatalogProduct(component, info.loadLabel(exportService.packageManager).toString())
    }.distinctBy { it.id }.sortedBy { it.details.lowercase() }
}

/** The mail that sends the request: the template first, then one line per product. */
class BuildExportIntentTask(
    val exportService: ExportService, val premium: Boolean, val products: List<CatalogProduct>, val selectedIds: String,
    val template: String?, val identifier: String, val accountValue: String?, val target: String, completion: Continuation?,
) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // With template "Hi", one product Foo with id com.a/.M and selectedIds "x", the text is
        // "Hi\n\nFoo: com.a/.M\n\nx", then "\nPurchase: " and the token when accountValue is set;
        // a null template drops the first part and its blank line.
        val text = buildString {
            template?.let { append(it).append("\n\n") }
            products.forEach { append(it.details).append(": ").append(it.id).append('\n') }
            append('\n').append(selectedIds)
            accountValue?.let { append("\nPurchase: ").append(it) }
        }
        // EXTRA_EMAIL takes an array, here of the single target address; the subject is identifier
        // plus " premium icon request" or " icon request".
        return Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(target))
            .putExtra(Intent.EXTRA_SUBJECT, identifier + if (premium) " premium icon request" else " icon request")
            .putExtra(Intent.EXTRA_TEXT, text)
    }
}

/** The account's purchase token; an unpaid account fails. */
class AccountQuery(arity: Int, completion: Continuation?, val account: Account) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? = account.purchaseToken()
}

/** Counts the requests sent since the later of the app's update and the last quota reset. */
class UsageTransform(val usage: UsageRepository, val since: Long, val maxCount: Int, completion: Continuation?) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val values = argument as Array<*>
        // A missing "lastSync" counts as 0, so start falls back to since; with since 100 and
        // lastSync 250, start is 250.
        val start = maxOf(since, (values[1] as PreferencesSnapshot).asMap()["lastSync"] as Long? ?: 0L)
        // Times equal to start count. With times [200, 250, 300], start 250 and maxCount 5, used
        // is 2 and remaining 3; used above maxCount leaves remaining at 0, not a negative.
        val used = (values[0] as List<*>).count { (it as Long) >= start }
        return UsageInfo(used, (maxCount - used).coerceAtLeast(0), maxCount)
    }
}

/** The screen state from the view model's state, the products on sale, the account and the usage. */
class ScreenStateTransform(val model: ProductSearchViewModel, completion: Continuation?, val variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // Expects exactly the order state, offers, premium flag, usage; a different order throws
        // ClassCastException.
        val values = argument as Array<*>
        val state = values[0] as ProductSearchState
        val offers = values[1] as List<*>
        // Comparing with true treats null or any other value as not premium.
        val premium = values[2] == true
        val usage = values[3] as UsageInfo?
        val total = model.maxSelectionCount
        // The trimmed text filters, but the untrimmed query goes back to the screen so the field
        // keeps what was typed; a query of only spaces shows every item.
        val query = state.query.trim()
        val byId = state.items.associateBy { it.id }
        // Ids with no matching item are skipped here; missingSelectedData then reports that some
        // selected data is missing.
        val selectedItems = state.selected.mapNotNull { byId[it] }
        // Matching ignores case and checks label or id. Offers appear as upsell, keyed by id, only
        // while showPremium is set and the account is not premium. Without usage, remainingSlots
        // is 0 and selectionLimit falls back to the total.
        return ProductSearchScreenState(
            inventoryItems = state.items.filter { query.isEmpty() || it.details.contains(query, true) || it.id.contains(query, true) },
            selectedItems = selectedItems,
            selectedIds = state.selected,
            query = state.query,
            searchExpanded = state.searchExpanded,
            itemToOpen = state.preview,
            isLoading = state.loading,
            errorMessage = state.error,
            status = state.status,
            showPremium = state.showPremium,
            selection = selectedItems.map { it.details },
            upsell = if (state.showPremium && !premium) offers.associate { (it as CatalogProduct).id to it.details } else emptyMap(),
            remainingSlots = usage?.remainingSlots ?: 0,
            // Paid requests do not count against the free quota.
            selectionLimit = if (state.status == ProductMode.Premium || usage == null) total else usage.remainingSlots,
            totalSlots = total,
            missingSelectedData = selectedItems.size < state.selected.size,
        )
    }
}

/** Writes the catalogue file [name] in [fileStore]: the usage count and the entries; returns the file. */
class LoadCatalogTask(
    val name: String, val entries: ArrayList<CatalogEntry>, val fileStore: File, val selectionOptions: Boolean,
    val maxAge: Long, val timeoutMs: Int, val usedCount: Int, completion: Continuation?,
) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val list = JSONArray()
        entries.forEach { list.put(JSONObject().put("id", it.id).put("details", it.details).put("time", it.time)) }
        val file = File(fileStore, name)
        // writeText replaces any existing content of the file; the directory must already exist,
        // since nothing here creates it. The JSON is {"used": n, "entries": [{"id", "details",
        // "time"}, ...]}.
        file.writeText(JSONObject().put("used", usedCount).put("entries", list).toString())
        return file
    }
}

/** Whether the account has bought premium requests. */
class AccountStatusFlow(upstream: Flow<Any?>, variant: Byte) : Flow<Any?> by (upstream.map { it != null }.distinctUntilChanged())

/**
 * Drops a value equal to the one before it; UsageInfo is a data class, so an unchanged count does
 * not emit again.
 */
class UsageFlow(upstream: Flow<Any?>, variant: Byte) : Flow<Any?> by upstream.distinctUntilChanged()
