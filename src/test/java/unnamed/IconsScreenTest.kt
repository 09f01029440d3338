/*
 * Robolectric tests for the icons screen view model and the pieces under it: state filled from the
 * icon pack cache and settings, stored stats reused on a second start, counts refreshed when the
 * cache key is stale, loadIcons behaviour on failure and cancellation, the preferences store's
 * copy-and-freeze edits, and the scope and collector continuation blocks. The icon repository,
 * pack cache and component are shared fields, and one test holds the repository lock to stall a
 * load. awaitMain polls, idling the main looper between checks, because loading finishes across
 * threads. The task helper turns a suspend lambda into the two-argument function the store edits
 * take.
 */
package unnamed

import android.os.Looper
import com.italiano.iglass.MainActivity
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * startCoroutineUninterceptedOrReturn runs the body in the caller's frame with p1 as continuation,
 * returning its result or the suspended marker if it suspends.
 */
fun task(body: suspend (Any?) -> Any?) = object : (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? = body.startCoroutineUninterceptedOrReturn(p0, p1 as Continuation)
}

@RunWith(RobolectricTestRunner::class)
class IconsScreenTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * The lock passed here is exposed as repository.lock; holding it stalls loadIcons in the
     * cancellation test.
     */
    val repository = IconRepository(IconDatabaseHelper(app), app.filesDir, ReentrantLock())
    val pack = IconPackCache(app, app.packageManager.getPackageInfo(app.packageName, 0), StorageHolder(repository), IdResolver())
    val component = AppComponent(repository, pack)

    /**
     * Tries up to 1000 times with a 10 ms sleep, about ten seconds, idling the main looper before
     * each check.
     */
    fun <T : Any> awaitMain(value: () -> T?): T {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        fail("state never came")
        // fail always throws; this line only gives the function a value of type T.
        throw AssertionError()
    }

    /**
     * Waits until icons are counted, the new icons page is filled and the flag is set.
     */
    fun loaded(model: IconsViewModel) = awaitMain {
        (model.uiState.value as UiState).takeIf { it.loadResult.icons > 0 && it.newIcons.isNotEmpty() && it.hasNewIcons }
    }

    @Test
    fun uiStateFillsFromThePackAndSettings() {
        val model = IconsViewModel(component)
        val state = loaded(model)
        // Each page is a run of its category's rows, as the pack's entries.
        for ((page, category) in listOf(state.allIcons to "All Icons", state.newIcons to "New Icons")) {
            // indexOfSubList finds the page as one contiguous run within its category's converted
            // rows.
            assertTrue(Collections.indexOfSubList(repository.iconsOf(category).map(pack::entryFrom), page) >= 0)
        }
        // Pages hold 8 and 4 items while the counts cover all 203 and 6 rows.
        assertEquals(listOf(8, 4, 203, 6), listOf(state.allIcons.size, state.newIcons.size, state.allIconsCount, state.newIconsCount))
        assertEquals(IconLoadResult(203, 203, 0), state.loadResult)
        assertEquals(pack.stats.value, state.config)
        assertEquals(SettingsSection(emptyList<Any>(), ApplyStatus.Idle, null), SettingsSection(state.options, state.applyStatus, state.message))
        // A preferences edit has to flow through to options without recreating the model.
        runBlocking { component.preferences.edit(task { (it as PreferencesSnapshot)["grid"] = 4 }) }
        awaitMain { (model.uiState.value as UiState).options.takeIf { it == listOf("grid" to 4) } }
        model.clear()
    }

    /**
     * Builds a new activity on each call, so a second call shows a restart over the same stored
     * data.
     */
    fun started() = Robolectric.buildActivity(MainActivity::class.java).setup().get().iconsViewModel

    @Test
    fun cachedStartShowsTheStoredStats() {
        loaded(started())
        // The second start must read the stats the first one stored.
        assertEquals(IconPackStats(209, 2, 5, 0, 0, 0, 0, 1.0), loaded(started()).config)
    }

    @Test
    fun countsFollowAPackUpdate() {
        // A stale cache key with metadata counts of 2 and 1 has to be replaced by the pack's own
        // counts of 203 and 6.
        repository.putString("icon-pack-cache-key", "older")
        repository.putString("icon-pack-metadata", """{"iconCount":3,"counts":{"All Icons":2,"New Icons":1}}""")
        val model = started()
        awaitMain { (model.uiState.value as UiState).takeIf { it.allIconsCount == 203 && it.newIconsCount == 6 } }
    }

    @Test
    fun loadIconsFailureGivesEmptyResultCancellationRethrown() = runBlocking {
        val model = IconsViewModel(component)
        loaded(model)
        // Seeds a known result so it can be seen that a cancelled load leaves it unchanged.
        model._allIconsResult.value = IconLoadResult(1, 2, 3)
        // Holding the lock makes the async load block, so it is cancelled mid-load before the lock
        // is released.
        repository.lock.lock()
        val load = CoroutineScope(Dispatchers.Default).async { model.loadIcons() }
        delay(100)
        load.cancel()
        repository.lock.unlock()
        assertTrue(runCatching { load.await() }.exceptionOrNull() is CancellationException)
        assertEquals(IconLoadResult(1, 2, 3), model._allIconsResult.value)
        // Dropping the table makes the next load fail, which yields the empty result instead of
        // throwing.
        repository.database.writableDatabase.execSQL("DROP TABLE icons")
        model.loadIcons()
        assertEquals(IconLoadResult(0, 0, 0), model._allIconsResult.value)
        model.clear()
    }

    @Test
    fun editRunsOnACopyAndFreezesIt() = runBlocking {
        val store = PreferencesStore()
        val before = store.cache.updates.value as PreferencesSnapshot
        // The edit suspends before writing, so both variants take their resume path.
        val edited = store.edit(task { delay(10); (it as PreferencesSnapshot)["theme"] = "dark"; "ignored" })
        // edit works on a copy: the old snapshot stays empty and the edited one becomes the
        // store's current value.
        assertNotSame(before, edited)
        assertEquals(emptyMap<String, Any?>(), before.asMap())
        assertEquals(mapOf("theme" to "dark"), edited.asMap())
        assertSame(edited, store.cache.updates.value)
        // The published snapshot is frozen, so a later write throws IllegalStateException.
        assertTrue(runCatching { edited["theme"] = "light" }.exceptionOrNull() is IllegalStateException)
        // Variant 0 freezes the snapshot the block returned; a failing block leaves the store as it was.
        val fresh = PreferencesSnapshot(mutableMapOf("a" to 1), false)
        assertSame(fresh, store.updateData(task { fresh }))
        assertTrue(fresh.frozen.flag.get())
        assertTrue(runCatching { store.edit(task { error("no") }) }.isFailure)
        assertSame(fresh, store.cache.updates.value)
    }

    @Test
    fun scopeAndCollectorBlocks() = runBlocking {
        val seen = mutableListOf<Any?>()
        // Kind 2 passes its argument to the block and returns Unit, not the block's 5.
        assertSame(Unit, StateUpdateContinuation(task { seen += it; 5 }, null, 2).call(this))
        assertSame(this, seen.single())
        val target = ValueTarget(null)
        // The action writes each emitted value into the target.
        val collector = ValueCollector(target, this, ValueAction { t, v, _ -> t.value = v }, null, 3)
        val block = task {
            CoroutineScope(currentCoroutineContext()).launch { delay(50); seen += "child" }
            (it as ValueCollector).emit("sent")
        }
        StateUpdateContinuation(block, null, 3).call(collector)
        // coroutineScope waited for the block's child.
        assertEquals("child", seen.last())
        // yield lets queued work run before the target is read.
        yield()
        assertEquals("sent", target.value)
    }
}
