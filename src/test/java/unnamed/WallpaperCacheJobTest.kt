/*
 * Runs WallpaperCacheJob in each of its labelled variants by building it and calling call with a
 * coroutine scope, then checks what the plain objects it was given hold afterwards. The caching
 * tests serve files from a local HttpServer that counts requests, and they inspect the app's
 * wallpapers cache folder, so they can tell a download from a reuse and see leftover files. The
 * remaining tests feed it interceptors, flows, a lifecycle, recomposers and a drag controller.
 * settle() yields so that coroutines launched on runBlocking's single thread can catch up before
 * each check.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WallpaperCacheJobTest {
    private val hits = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which url() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            val body = mapOf("/ok.jpg" to "image", "/empty.jpg" to "")[exchange.requestURI.path]
            // A length of -1 tells HttpServer that no body follows; it is used both for the 404
            // and for the empty body, while "image" sends its 5 bytes.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body.isNullOrEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.orEmpty().toByteArray()) }
        }
        start()
    }
    private val app get() = RuntimeEnvironment.getApplication()
    private val dir get() = File(app.cacheDir, "wallpapers")

    @After
    fun stop() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    private fun cache(url: String, allowed: Boolean = true, context: Context = app): File? = runBlocking {
        // The permission check yields before it answers, so it really suspends, and the
        // OkHttpClient is only created if a download happens.
        val source = WallpaperSource(context, lazy { OkHttpClient() }) { yield(); allowed }
        WallpaperCacheJob(source, WallpaperEntity(url, "Dunes", "Ann", "", null), null).call(this) as File?
    }

    /** The app with a test asset pack, read by the framework's AssetManager. */
    private fun withAsset(path: String, text: String): Context {
        val pack = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(pack.outputStream()).use { it.putNextEntry(ZipEntry("assets/$path")); it.write(text.toByteArray()) }
        // The no-argument constructor and addAssetPath are not public API, so they are reached
        // through reflection; the zip's assets/ entries become this context's assets.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, pack.path)
        return object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
    }

    private suspend fun settle() = repeat(5) { yield() }

    /**
     * coroutineScope returns only once the job and its children have ended.
     */
    private suspend fun runRecomposer(recomposer: RecomposerImpl, runner: RunnerBlock) =
        coroutineScope { WallpaperCacheJob(recomposer, runner, FrameClockRef(), null, 2).call(this) }

    private val running get() = RecomposerImpl.runningRecomposers.value as OrderedSet

    @Test
    fun label7CopiesAnAssetOrDownloadsOverHttpThenReusesTheCachedFile() {
        // An asset is copied without asking whether downloads are allowed.
        assertEquals("asset", cache("assets://walls/dunes.jpg", false, withAsset("walls/dunes.jpg", "asset"))!!.readText())
        // An empty file under the wallpaper's name is not a cached copy.
        File(dir, WallpaperSource.cacheKey(url("ok.jpg")) + ".jpg").apply { parentFile!!.mkdirs() }.createNewFile()
        val file = cache(url("ok.jpg"))!!
        assertEquals("image", file.readText())
        // The two files are the copied asset and the ok.jpg download, which took over the empty
        // file's name because an empty file is not treated as cached.
        assertEquals(2, dir.list()!!.size)
        assertEquals(file, cache(url("ok.jpg")))
        // The second call returns the same file without making a request.
        assertEquals(1, hits.get())
    }

    @Test
    fun label7GivesNullAndLeavesNoFileOnRefusalFailureEmptyBodyOrOtherScheme() {
        assertNull(cache(url("ok.jpg"), allowed = false))
        assertNull(cache(url("missing.jpg")))
        assertNull(cache(url("empty.jpg")))
        // Nothing is expected to listen on port 1, and the ftp URL is not fetched at all, so
        // neither call counts a hit.
        assertNull(cache("http://127.0.0.1:1/refused.jpg"))
        assertNull(cache("ftp://127.0.0.1/ok.jpg"))
        // Only missing.jpg and empty.jpg reached the server; a refusal returns before any request
        // is made.
        assertEquals(2, hits.get())
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun label1RunsTheInterceptorsInOrderAndReturnsTheResult() = runBlocking {
        val seen = ArrayList<String>()
        val resize = Interceptor { seen += "resize"; it.proceed(LoadRequest("small " + it.request.data)) }
        val decode = Interceptor { seen += "decode ${it.isPlaceholderCached}"; "decoded " + it.request.data }
        val loader = ImageLoaderCore(listOf(resize, decode))
        // resize proceeds with "small icon". decode then answers without proceeding and sees
        // isPlaceholderCached as true, taken from the constructor's flag.
        val result = WallpaperCacheJob(LoadRequest("icon"), loader, TargetSize(8, 8), LoadEventListener(), true, null, 1).call(this)
        assertEquals(listOf("resize", "decode true", "decoded small icon"), seen + result)
    }

    @Test
    fun labels0And5And4CollectIntoListsPassDistinctValuesAndRunInTheReceiver() = runBlocking {
        val press = Interaction(0, null)
        val interactions = flowOf(press, Interaction(1, null), Interaction(2, null), Interaction(0, press))
        val pressed = MutableStateFlow<Any?>(true)
        val hovered = MutableStateFlow<Any?>(false)
        WallpaperCacheJob(pressed, hovered, null, null, FlowProvider { interactions }, null, 0).call(this)
        // The last interaction carries press as its second argument. After all four interactions,
        // pressed is false and hovered is true.
        assertEquals(listOf(false, true), listOf(pressed.value, hovered.value))

        val state = ObservedState("a")
        val target = ValueTarget(emptyList<Any?>())
        val action = ValueAction { t, value, _ -> t.value = t.value as List<*> + value }
        // The collection never ends on its own, so it is launched and later cancelled; otherwise
        // runBlocking would never return.
        val collecting = launch { WallpaperCacheJob(state, target, this, action, null, null).call(this) }
        for (value in listOf("a", "b", "b", "a")) {
            settle()
            state.value = value
        }
        settle()
        collecting.cancel()
        // Setting "a" again and "b" twice passes nothing on, so the target receives a, b, a.
        assertEquals(listOf("a", "b", "a"), target.value)

        val stateTarget = StateTarget(null)
        // The spec's "tween" and the option's 3 reach the target together as one pair.
        WallpaperCacheJob(ReceiverScope(), stateTarget, SpecHolder("tween"), OptionHolder(3), null).call(this)
        assertEquals("tween" to 3, stateTarget.value)
    }

    @Test
    fun label3RunsTheBlockWhileStartedAndRemovesItsObserver() = runBlocking {
        // The block pages a pager one page a frame towards page 100.
        val pager = PageController()
        val page = MutableStateFlow<Any?>(0)
        val block = SuspendBlock(TriggerEvent(100), page, pager, null, 6)
        // true means the page changed while settling, so the block is running at that moment.
        suspend fun moves(): Boolean = pager.currentPage.let { settle(); it != pager.currentPage }
        suspend fun repeatOn(lifecycle: AppLifecycle) = coroutineScope { WallpaperCacheJob(lifecycle, this, block, null, 3).call(this) }
        // The lifecycle is created but not started, so the block waits and the page stays at 0.
        val lifecycle = LifecycleHolder().lifecycle.apply { handleEvent(LifecycleEvent.ON_CREATE) }
        val waiting = launch { repeatOn(lifecycle) }
        assertEquals(listOf(false, 0), listOf(moves(), page.value))
        lifecycle.handleEvent(LifecycleEvent.ON_START)
        // Once started, the block pages towards 100 and sets the page state to 100.
        assertEquals(listOf(true, 100), listOf(moves(), page.value))
        lifecycle.handleEvent(LifecycleEvent.ON_STOP)
        assertFalse(moves())
        lifecycle.handleEvent(LifecycleEvent.ON_DESTROY)
        // ON_DESTROY ends the wait, and the observer is removed.
        waiting.join()
        assertEquals(0, lifecycle.observers.size)

        // Destroyed: nothing is observed; cancelled while waiting: the block and the observer go too.
        assertEquals(Unit, repeatOn(lifecycle))
        // other is already started, so the observer catches up when it is added and the block runs
        // at once; cancelling it stops the block and removes the observer.
        val other = LifecycleHolder().lifecycle.apply { handleEvent(LifecycleEvent.ON_START) }
        val cancelled = launch { repeatOn(other) }
        assertTrue(moves())
        cancelled.cancel()
        cancelled.join()
        assertEquals(listOf(false, 0, 0), listOf(moves(), other.observers.size, lifecycle.observers.size))
    }

    @Test
    fun label2RunsTheRecomposerWithEveryScopeInvalidatedThenReleasesIt() = runBlocking {
        val outer = RecomposerImpl()
        val inner = RecomposerImpl()
        val composition = CompositionImpl()
        val scopes = listOf(RecomposeScope(composition), RecomposeScope(composition))
        composition.slotTable.slots.addAll(listOf(scopes[0], "text", scopes[1], RecomposeScope(null)))
        outer.knownCompositions += composition
        val seen = ArrayList<Any?>()
        // While inner runs, outer's info comes first and inner's last, inner is Idle, and there is
        // one apply observer per run; after inner ends, outer's info is last again.
        runRecomposer(outer) { _, _ ->
            runRecomposer(inner) { _, _ ->
                seen.addAll(listOf(running.firstElement, running.lastElement, inner.stateFlow.value, SnapshotGlobals.applyObservers.size))
            }
            seen.add(running.lastElement)
        }
        assertEquals(listOf(outer.recomposerInfo, inner.recomposerInfo, RecomposerState.Idle, 2, outer.recomposerInfo), seen)
        // Only the two scopes of the known composition are invalidated, not the string or the
        // scope with no composition.
        assertEquals(scopes.toSet(), composition.invalidations)
        assertEquals(listOf(true, 0, null), listOf(running.isEmpty(), SnapshotGlobals.applyObservers.size, outer.runnerJob))
    }

    @Test
    fun label2RefusesAClosedShutDownOrRunningRecomposerAndRethrowsAFailureAfterRelease() = runBlocking {
        suspend fun failure(recomposer: RecomposerImpl, runner: RunnerBlock = RunnerBlock { _, _ -> }) =
            runCatching { runRecomposer(recomposer, runner) }.exceptionOrNull()
        // A closed recomposer rethrows its own close cause.
        assertEquals("closed", (failure(RecomposerImpl().apply { closeCause = IOException("closed") }) as IOException).message)
        assertEquals("Recomposer shut down", failure(RecomposerImpl().apply { stateFlow.value = RecomposerState.ShuttingDown })?.message)
        assertEquals("Recomposer already running", failure(RecomposerImpl().apply { runnerJob = Job() })?.message)
        val failing = RecomposerImpl()
        // The runner's exception surfaces only after the recomposer has been released, as the next
        // line checks.
        assertEquals("draw", failure(failing) { _, _ -> throw IllegalArgumentException("draw") }?.message)
        assertEquals(listOf(true, 0, null), listOf(running.isEmpty(), SnapshotGlobals.applyObservers.size, failing.runnerJob))
    }

    @Test
    fun label6ScrollsFirstMergesQueuedEventsTracksVelocityAndStops() = runBlocking {
        val logic = AxisLogic(vertical = true, reverse = false)
        val controller = DragController(logic)
        val scrolled = ArrayList<Float>()
        val scrollScope = ScrollScope { _, offset -> scrolled += offsetY(offset); offset }
        // The first event, passed through the ObjectRef, is scrolled before the queue is read.
        val first = ObjectRef().apply { element = DragEvent(packOffset(0f, 5f), 10, false) }
        controller.events.trySend(DragEvent(packOffset(1f, 3f), 20, false))
        controller.events.trySend(DragEvent(packOffset(0f, 4f), 30, false))
        val drag = launch { WallpaperCacheJob(controller, logic, first, null, 6).call(scrollScope) }
        settle()
        // Being vertical, the drag merges the two queued events into one scroll of 3 + 4 = 7 and
        // drops the x of 1.
        assertEquals(listOf(5f, 7f), scrolled)
        controller.events.trySend(DragEvent(packOffset(0f, 2f), 40, true))
        drag.join()
        // The event flagged true stops the drag after its 2 is scrolled, so applied is 5 + 7 + 2 =
        // 14.
        assertEquals(listOf(5f, 7f, 2f, 14f), scrolled + logic.applied)
        // Each queued event adds its own time and y to the tracker, even the two that were merged;
        // the first event at time 10 is not tracked.
        assertEquals(listOf(20L to 3f, 30L to 4f, 40L to 2f), controller.velocityTracker.yTracker.points)
    }
}
