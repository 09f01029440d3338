/*
 * Robolectric tests for the request view model: how it restores saved values, builds combined
 * screen state from products, account and usage, syncs installed launcher apps into its selection
 * and preview, enforces the selection limit, saves query, expansion and mode, survives activity
 * recreation, gates the export intent, and writes a catalog JSON file. Helpers seed the shadow
 * package manager and the usage database before a model is built. Much of the combined state fills
 * asynchronously, so tests call idle() to run queued main-looper work before reading it. Event
 * handlers and the select lambda are built with numeric kinds, and the assertions show what each
 * kind sets.
 */
package unnamed

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import com.italiano.iglass.MainActivity
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IconRequestTest {
    val app = RuntimeEnvironment.getApplication()
    val alpha = CatalogProduct("a/a.Main", "Alpha")
    val beta = CatalogProduct("b/b.Main", "Beta")
    /**
     * The fourth message is a function of the blocking start time, so a refused export reads
     * "Until <time>", as the gate loop further down checks.
     */
    val messages = ExportMessages("Preparing", "Preparing premium", "Unavailable", { "Until $it" }, "Failed", "Premium failed")

    /**
     * Runs every task queued on the main looper; upsell, slot counts and item data reach
     * combinedState only after this.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a launcher activity named "$pkg.Main", so an app added as "a" matches the product
     * id "a/a.Main" used by alpha.
     */
    fun addApp(pkg: String, label: String) {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    /**
     * Inserts one usage row with a fixed first column and the given time; only the time matters to
     * the slot counts.
     */
    fun addUsage(time: Long) = UsageDatabase.getInstance(app).writableDatabase.execSQL("INSERT INTO usage VALUES (?, ?)", arrayOf<Any>("x", time))

    /**
     * Defaults to a selection limit of 3 and fresh saved values.
     */
    fun model(saved: SavedValues = SavedValues(), config: AppConfig = AppConfig(SelectionLimits(3))) =
        ProductSearchViewModel(AppDependencies(app, config), saved)

    /**
     * combinedState is typed loosely, so the cast fails loudly if the model ever emits another
     * state type.
     */
    fun screen(model: ProductSearchViewModel) = model.combinedState.value as ProductSearchScreenState

    @Test
    fun restoredStateCombinedWithProductsAccountAndUsage() {
        val deps = AppDependencies(app, AppConfig(SelectionLimits(3)))
        val start = deps.appInfo.timestamp
        addUsage(start + 5)
        addUsage(start + 50)
        // lastSync at start + 10 falls between the two uses, so only the use at start + 50 counts
        // against the three free slots.
        runBlocking { deps.usage.services.preferences.edit(task { (it as PreferencesSnapshot)["lastSync"] = start + 10 }) }
        deps.catalog.products.value = listOf(CatalogProduct("pro", "1 EUR"))
        // "Bogus" names no ProductMode, so the restored mode falls back to Free, as the assertion
        // below shows.
        val saved = SavedValues(mapOf("selected" to arrayListOf("b/b.Main"), "query" to "be", "searchExpanded" to true, "mode" to "Bogus", "showPremiumProducts" to true))
        val model = ProductSearchViewModel(deps, saved)
        // Read before idle(), so the restored selection, query and expansion must be in state
        // synchronously at construction.
        assertEquals(listOf(setOf("b/b.Main"), "be", true, ProductMode.Free), screen(model).let { listOf(it.selectedIds, it.query, it.searchExpanded, it.status) })
        idle()
        var state = screen(model)
        assertEquals(mapOf("pro" to "1 EUR"), state.upsell)
        // One use since the reset: two of three free slots left, which is also the limit.
        assertEquals(listOf(2, 2, 3, true), listOf(state.remainingSlots, state.selectionLimit, state.totalSlots, state.missingSelectedData))
        // Granting premium and then supplying items clears the upsell map and fills in the data
        // for the selected id.
        deps.account.grantPremium("token")
        model.applyItems(listOf(alpha, beta), false)
        idle()
        state = screen(model)
        assertEquals(emptyMap<String, String>(), state.upsell)
        // Only Beta is in the inventory, which matches the restored query "be".
        assertEquals(listOf(listOf(beta), listOf(beta), false), listOf(state.selectedItems, state.inventoryItems, state.missingSelectedData))
    }

    @Test
    fun syncKeepsPresentSelectionAndPreview() = runBlocking {
        addApp("b", "Beta")
        addApp("a", "Alpha")
        // "gone/x" is never installed, so the sync must drop it while keeping "b/b.Main".
        val saved = SavedValues(mapOf("selected" to arrayListOf("gone/x", "b/b.Main")))
        val model = model(saved)
        PreviewStateStore(saved).setPreview(ExportPreview(true, listOf(alpha), "e1"))
        model.syncInventory("Loading", "Failed", true, false)
        var state = model.uiState.value
        assertEquals(listOf("Alpha", "Beta", "Icon Pack"), state.items.map { it.details })
        assertEquals(setOf("b/b.Main"), state.selected)
        // The stored preview survives because its only product, alpha, is installed.
        assertEquals(listOf("a/a.Main"), state.preview!!.products.map { it.id })
        assertEquals(listOf(false, null), listOf(state.loading, state.error))
        // A preview with a product that is gone is dropped from the saved state.
        PreviewStateStore(saved).setPreview(ExportPreview(false, listOf(alpha, CatalogProduct("gone/x", "")), "e2"))
        // Applying items with a preview that names a missing product clears it from both saved
        // values and ui state.
        model.applyItems(state.items, false)
        assertNull(saved["preview"])
        assertNull(model.uiState.value.preview)
        // The true flag clears the selection and saves it as an empty list.
        model.applyItems(state.items, true)
        state = model.uiState.value
        assertEquals(emptySet<String>(), state.selected)
        assertEquals(arrayListOf<String>(), saved["selected"])
    }

    @Test
    fun selectionStopsAtTheLimit() {
        val model = model(config = AppConfig(SelectionLimits(1)))
        model.applyItems(listOf(alpha, beta), false)
        idle()
        // Kind 21 makes this lambda the select toggle, with "Limit reached" as the refusal message
        // and a limit of 1 from the config.
        val select = SwitchLambda(model, MutableStateFlow<Any?>(model.combinedState.value), "Limit reached", 21.toByte())
        select.invoke(alpha)
        // Beta would exceed the limit of 1, so it is refused and the message goes to error.
        select.invoke(beta)
        assertEquals(setOf("a/a.Main"), model.uiState.value.selected)
        assertEquals("Limit reached", model.uiState.value.error)
        // Selecting a selected product again removes it.
        select.invoke(alpha)
        assertEquals(emptySet<String>(), model.uiState.value.selected)
    }

    @Test
    fun queryExpansionAndModeAreSaved() {
        val saved = SavedValues()
        val model = model(saved)
        // Kinds 19, 20 and 21 set the query, the search expansion and the mode, as the assertions
        // below show.
        fun handler(kind: Int) = AppEventHandler(1, model, ProductSearchViewModel::class.java, "on", "on(Ljava/lang/Object;)V", 0, kind.toByte())
        handler(19).invoke("beta")
        handler(20).invoke(true)
        assertEquals(listOf("beta", true), listOf(saved["query"], saved["searchExpanded"]))
        model.applyItems(listOf(alpha), false)
        model.saveState(model.uiState.value.copy(selected = setOf("a/a.Main"), error = "E"))
        // A mode change clears selection and error but keeps the query, and the mode is saved by
        // its name.
        handler(21).invoke(ProductMode.Premium)
        assertEquals(listOf(emptySet<String>(), null, ProductMode.Premium, "beta"), model.uiState.value.let { listOf(it.selected, it.error, it.status, it.query) })
        assertEquals("Premium", saved["mode"])
        model.saveState(model.uiState.value.copy(selected = setOf("a/a.Main")))
        // Picking the mode already active leaves the selection alone.
        handler(21).invoke(ProductMode.Premium)
        assertEquals(setOf("a/a.Main"), model.uiState.value.selected)
    }

    @Test
    fun savedValuesOutlastARecreation() = runBlocking {
        addApp("a", "Alpha")
        addApp("b", "Beta")
        // setup() drives the activity through its start-up lifecycle, so both view models exist.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = controller.get().requestViewModel
        val search = controller.get().searchViewModel
        fun handler(kind: Int, receiver: Any) = AppEventHandler(1, receiver, receiver.javaClass, "on", "on", 0, kind.toByte())
        request.syncInventory("Loading", "Failed", false, false)
        idle()
        handler(19, request)("a")
        handler(20, request)(true)
        val select = SwitchLambda(request, MutableStateFlow<Any?>(request.combinedState.value), "Limit reached", 21.toByte())
        select.invoke(beta)
        select.invoke(alpha)
        // Kinds 9, 10 and 12 on the search model set query, expansion and page start offset.
        handler(9, search)("maps")
        handler(10, search)(true)
        handler(12, search)(PageInfo(40))
        // recreate() rebuilds the activity; the values below must come back from saved state, not
        // from the old instances.
        val activity = controller.recreate().get()
        assertEquals(listOf(setOf("b/b.Main", "a/a.Main"), "a", true), activity.requestViewModel.uiState.value.let { listOf(it.selected, it.query, it.searchExpanded) })
        assertEquals(listOf("maps", true, 40), listOf("query", "searchExpanded", "pageStartOffset").map { activity.searchViewModel.savedState[it] })
        val open = BootState(ExportFeatures(true, true), null, null, null)
        // The activity's model uses the address from its own configuration, since none is passed
        // here.
        val intent = activity.requestViewModel.prepareResult(ExportPreview(false, listOf(alpha), "e"), open, "", messages)!!.intent
        assertEquals("requests@example.com", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun exportIntentBehindTheGateAndAccount() = runBlocking {
        // The config gives the limit, the text that heads a free export and the recipient address.
        val model = model(config = AppConfig(SelectionLimits(3), "Config text", "", "icons@example.org", ""))
        val open = BootState(ExportFeatures(true, true), null, null, null)
        val intent = model.prepareResult(ExportPreview(false, listOf(alpha), "e"), open, "ids", messages)!!.intent
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("icons@example.org"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The body is the config text, a blank line, one "label: id" line per product, a blank
        // line and the extra ids string.
        assertEquals("Config text\n\nAlpha: a/a.Main\n\nids", intent.getStringExtra(Intent.EXTRA_TEXT))
        // A successful prepare still leaves the "Preparing" message in error.
        assertEquals("Preparing", model.uiState.value.error)
        // The start time is named whether it or the flag blocks export.
        for (features in listOf(ExportFeatures(true, true), ExportFeatures(false, true))) {
            // Long.MAX_VALUE puts the start in the future while export is enabled; Long.MIN_VALUE
            // is long past, so there only the disabled flag blocks.
            val from = if (features.exportEnabled) Long.MAX_VALUE else Long.MIN_VALUE
            assertNull(model.prepareResult(ExportPreview(false, listOf(alpha), "e"), BootState(features, from, null, null), "", messages))
            assertEquals("Until $from", model.uiState.value.error)
        }
        // A premium preview with the second feature flag off is refused with the unavailable
        // message and loading reset to false.
        assertNull(model.prepareResult(ExportPreview(true, listOf(alpha), "e"), BootState(ExportFeatures(true, false), null, null, null), "", messages))
        assertEquals(listOf("Unavailable", false), listOf(model.uiState.value.error, model.uiState.value.loading))
        val premium = ExportPreview(true, listOf(alpha), "e")
        val boot = BootState(ExportFeatures(true, true), null, null, "Boot text")
        // Without a purchase on the account the premium export fails with the premium message.
        assertNull(model.prepareResult(premium, boot, "ids", messages))
        assertEquals("Premium failed", model.uiState.value.error)
        val deps = AppDependencies(app, AppConfig(SelectionLimits(3), "", "", "icons@example.org", ""))
        deps.account.grantPremium("token")
        val paid = ProductSearchViewModel(deps, SavedValues()).prepareResult(premium, boot, "ids", messages)!!.intent
        assertEquals("icons@example.org", paid.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // A premium body starts with the boot text instead of the config text and ends with a
        // "Purchase: token" line.
        assertEquals("Boot text\n\nAlpha: a/a.Main\n\nids\nPurchase: token", paid.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun loadCatalogStampsEntriesAndCountsRecentUsage() = runBlocking {
        val now = System.currentTimeMillis()
        addUsage(now - 1_000)
        // With a 60_000 ms window the use 1_000 ms ago counts and the one 10_000_000 ms ago does
        // not, so "used" is 1.
        addUsage(now - 10_000_000)
        val services = CatalogServices(EnvironmentProvider(Environment(app.filesDir)), UsageRepository(app, PreferencesStore()))
        val file = loadCatalog(services, "catalog.json", arrayListOf(alpha, beta), false, 60_000, 1000) as File
        val json = JSONObject(file.readText())
        val entries = json.getJSONArray("entries")
        assertEquals(1, json.getInt("used"))
        assertEquals(listOf("a/a.Main", "b/b.Main"), List(2) { entries.getJSONObject(it).getString("id") })
        // Every entry carries the same time stamp.
        assertEquals(entries.getJSONObject(0).getLong("time"), entries.getJSONObject(1).getLong("time"))
    }
}
