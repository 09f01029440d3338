/*
 * Runs one of eight unrelated coroutine bodies, picked by the label byte. They cover collecting a
 * flow into lists, proceeding through an image-load interceptor chain, running a recomposer loop,
 * tying work to lifecycle start and stop events, running a scoped block, collecting distinct state
 * values, turning drag events into scrolling, and caching a wallpaper image on disk. invoke calls
 * create to build a fresh copy bound to the new completion, then runs invokeSuspend on that copy
 * with Unit as the first result. The five value slots hold each body's inputs, and some bodies
 * also park their locals there so they can resume after a suspension. The started flag tells
 * invokeSuspend whether it is starting a body or being re-entered with the result of a suspended
 * call.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.Request

/**
 * As a two-argument function type, an instance can be handed to code that expects a suspend block
 * taking one value and a continuation.
 */
class WallpaperCacheJob(
    var value1: Any?,
    var value2: Any?,
    var value3: Any?,
    value4: Any?,
    value5: Any?,
    completion: Continuation?,
    val label: Byte
) : ContinuationBase(2, completion), (Any?, Any?) -> Any? {

    /**
     * value4 and value5 are only ever read, while value1 to value3 are var because the bodies for
     * labels 2, 3, 6 and the wallpaper body write their resume state into them.
     */
    val value4: Any? = value4
    val value5: Any? = value5

    /**
     * Leaves value1 and value2 null. create uses it for labels 2, 3 and 6, and for 2 and 6 it then
     * puts invoke's first argument into value2.
     */
    constructor(
        value3: Any?,
        value4: Any?,
        value5: Any?,
        completion: Continuation?,
        label: Byte
    ) : this(null, null, value3, value4, value5, completion, label)

    /**
     * Label 7 matches no numbered case, so this instance runs the else branch of invokeSuspend
     * with source in value4 and wallpaper in value5.
     */
    constructor(
        source: WallpaperSource?,
        wallpaper: WallpaperEntity?,
        completion: Continuation?
    ) : this(null, null, null, source, wallpaper, completion, 7)

    /**
     * The argument order differs from the slot order: holder goes into value1, state into value2,
     * target into value3, scope into value4 and action into value5.
     */
    constructor(
        state: ObservedState?,
        target: ValueTarget?,
        scope: CoroutineScope?,
        action: ValueAction?,
        holder: StateFlow<Any?>?,
        completion: Continuation?
    ) : this(holder, state, target, scope, action, completion, 5)

    /**
     * value1 stays null here and is filled later by create with the value passed to invoke, which
     * the label 4 body reads as a CoroutineScope.
     */
    constructor(
        receiver: ReceiverScope?,
        stateTarget: StateTarget?,
        spec: SpecHolder?,
        option: OptionHolder?,
        completion: Continuation?
    ) : this(null, receiver, stateTarget, spec, option, completion, 4)

    /**
     * p1 is the value and p2 is the continuation. Because the body runs on a fresh copy, started
     * is false and invokeSuspend takes its starting branch.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p2 as Continuation, p1) as WallpaperCacheJob).invokeSuspend(Unit)
    }

    /**
     * The copy keeps the same label and inputs. The incoming value is kept only for labels 2 and 6
     * (in value2) and label 4 (in value1); every other label ignores it.
     */
    override fun create(completion: Continuation, value: Any?): Continuation {
        return when (label.toInt()) {
            0 -> WallpaperCacheJob(value1, value2, value3, value4, value5, completion, 0)
            1 -> WallpaperCacheJob(value1, value2, value3, value4, value5, completion, 1)
            2 -> {
                val copy = WallpaperCacheJob(value3, value4, value5, completion, 2)
                copy.value2 = value
                copy
            }
            3 -> WallpaperCacheJob(value3, value4, value5, completion, 3)
            4 -> {
                val copy = WallpaperCacheJob(
                    value2 as ReceiverScope?,
                    value3 as StateTarget?,
                    value4 as SpecHolder?,
                    value5 as OptionHolder?,
                    completion
                )
                copy.value1 = value
                copy
            }
            5 -> WallpaperCacheJob(
                value2 as ObservedState?,
                value3 as ValueTarget?,
                value4 as CoroutineScope?,
                value5 as ValueAction?,
                value1 as StateFlow<Any?>?,
                completion
            )
            6 -> {
                val copy = WallpaperCacheJob(value3, value4, value5, completion, 6)
                copy.value2 = value
                copy
            }
            else -> WallpaperCacheJob(value4 as WallpaperSource?, value5 as WallpaperEntity?, completion)
        }
    }

    /**
     * Every body sets this just before its first suspending call. When that call later resumes
     * invokeSuspend, the flag routes execution to the resume branch instead of starting over.
     */
    var started: Boolean = false

    override fun invokeSuspend(result: Any?): Any? {
        // A call that returns this exact marker has parked the coroutine, and the body must return
        // it unchanged so the caller also suspends.
        val suspended = COROUTINE_SUSPENDED
        when (label.toInt()) {
            0 -> {
                // On resume there is nothing left to do but rethrow a failed result; the body
                // finishes when the collection finishes.
                if (started) {
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // A list is created only for a slot that holds a value, so the collector gets
                    // null lists for null state flows. value5 supplies the flow that is collected.
                    val list = if (value1 != null) ArrayList<Any?>() else null
                    val list1 = if (value2 != null) ArrayList<Any?>() else null
                    val list2 = if (value3 != null) ArrayList<Any?>() else null
                    val list3 = if (value4 != null) ArrayList<Any?>() else null
                    val flow = (value5 as FlowProvider).flow()
                    val collector = ListCollector(
                        list,
                        list1,
                        list2,
                        list3,
                        value1 as StateFlow<Any?>?,
                        value2 as StateFlow<Any?>?,
                        value3 as StateFlow<Any?>?,
                        value4 as StateFlow<Any?>?
                    )
                    started = true
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            1 -> {
                // outcome starts as the suspension marker. If proceed suspends, the body returns
                // the marker; on resume it returns whatever the chain produced.
                var outcome: Any? = suspended
                if (started) {
                    ResultChecks.throwOnFailure(result)
                    outcome = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    val request = value1 as LoadRequest
                    val interceptors = (value2 as ImageLoaderCore).components.interceptors
                    // The chain starts at index 0 and receives the same request twice. Its last
                    // flag is true only when value5 is non-null.
                    val chain = InterceptorChain(
                        request,
                        interceptors,
                        0,
                        request,
                        value3 as TargetSize,
                        value4 as LoadEventListener,
                        value5 != null
                    )
                    started = true
                    val proceeded = chain.proceed(this)
                    if (proceeded !== suspended) {
                        outcome = proceeded
                    }
                }
                return outcome
            }
            2 -> {
                val job: Job
                val observerHandle: ObserverHandle
                var failure: Throwable? = null
                if (!started) {
                    ResultChecks.throwOnFailure(result)
                    // Under stateLock the calling scope's job becomes the runner job. The body
                    // fails if the recomposer has a close cause, a state ordered at or before
                    // ShuttingDown, or an existing runner job.
                    job = (value2 as CoroutineScope).coroutineContext.job
                    val recomposer = value3 as RecomposerImpl
                    synchronized(recomposer.stateLock) {
                        val closeCause = recomposer.closeCause
                        if (closeCause != null) {
                            throw closeCause
                        }
                        if (recomposer.stateFlow.value.compareTo(RecomposerState.ShuttingDown) <= 0) {
                            throw IllegalStateException("Recomposer shut down")
                        }
                        if (recomposer.runnerJob != null) {
                            throw IllegalStateException("Recomposer already running")
                        }
                        recomposer.runnerJob = job
                        if (recomposer.deriveStateLocked() != null) {
                            ComposeErrors.runtimeError("called outside of runRecomposeAndApplyChanges")
                        }
                    }
                    // The observer list is replaced with a new list that includes the apply
                    // observer, under the global lock. The handle made from the same callback is
                    // disposed during cleanup.
                    val applyObserver = RecomposerCallback(recomposer, 21)
                    SnapshotGlobals.advance(SnapshotGlobals.globalSnapshot)
                    synchronized(SnapshotGlobals.lock) {
                        SnapshotGlobals.applyObservers = SnapshotGlobals.applyObservers + applyObserver
                    }
                    observerHandle = ObserverHandle(applyObserver, 7)
                    val info = recomposer.recomposerInfo
                    // Appends the recomposer info to the shared ordered set, retrying until the swap succeeds.
                    do {
                        val running = RecomposerImpl.runningRecomposers
                        val current = running.value as OrderedSet
                        val end = ChainEnd.MARKER
                        val links = current.links
                        // The set is a persistent linked map from each element to its previous and
                        // next links. Example: with only A present, adding B maps A to its old
                        // previous plus B, maps B to A plus the end marker, and keeps A as the
                        // first element. If info is already present, updated is current and the
                        // loop stops without a swap.
                        val updated = if (links.containsKey(info)) {
                            current
                        } else if (current.isEmpty()) {
                            OrderedSet(info, info, links.put(info, LinkPair(end, end)))
                        } else {
                            val last = current.lastElement
                            val previous = links.get(last)!!.previous
                            OrderedSet(
                                current.firstElement,
                                info,
                                links.put(last, LinkPair(previous, info)).put(info, LinkPair(last, end))
                            )
                        }
                    } while (current !== updated && !running.compareAndSet(current, updated))
                    // Every RecomposeScope found in the slots of every known composition is
                    // invalidated through its owner, so all of them are recomposed under this
                    // runner.
                    try {
                        val compositions = synchronized(recomposer.stateLock) {
                            recomposer.knownCompositionsLocked()
                        }
                        val size = compositions.size
                        for (i in 0 until size) {
                            for (slot in compositions[i].slotTable.slots) {
                                val scope = if (slot is RecomposeScope) slot else null
                                if (scope != null) {
                                    val owner = scope.owner
                                    if (owner != null) {
                                        owner.invalidate(scope, null)
                                    }
                                }
                            }
                        }
                        // The job and observer handle are stored in value2 and value1 before the
                        // suspension so that the cleanup after resumption can reach them.
                        val block = ComposeBlock(value4 as RunnerBlock, value5 as FrameClockRef, null, 26)
                        value2 = job
                        value1 = observerHandle
                        started = true
                        if (ScopeBuilders.coroutineScope(block, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    observerHandle = value1 as ObserverHandle
                    job = value2 as Job
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // Cleanup runs after both success and failure. The runner job is cleared only if
                // it still belongs to this run, and any captured failure is rethrown only after
                // the recomposer info has been removed.
                observerHandle.dispose()
                val recomposer = value3 as RecomposerImpl
                synchronized(recomposer.stateLock) {
                    if (recomposer.runnerJob === job) {
                        recomposer.runnerJob = null
                    }
                    if (recomposer.deriveStateLocked() != null) {
                        ComposeErrors.runtimeError("called outside of runRecomposeAndApplyChanges")
                    }
                }
                CoroutineHelpers.removeRunningRecomposer(recomposer.recomposerInfo)
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            3 -> {
                val lifecycle = value3 as AppLifecycle
                val launchedJob: ObjectRef
                val observerRef: ObjectRef
                var failure: Throwable? = null
                if (started) {
                    observerRef = value2 as ObjectRef
                    launchedJob = value1 as ObjectRef
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // A destroyed lifecycle ends the body at once, before any observer is added or
                    // any cleanup state exists.
                    if (lifecycle.currentState === LifecycleState.DESTROYED) {
                        return Unit
                    }
                    launchedJob = ObjectRef()
                    observerRef = ObjectRef()
                    try {
                        val scope = value4 as CoroutineScope
                        val block = value5 as SuspendBlock
                        value1 = launchedJob
                        value2 = observerRef
                        started = true
                        // The body stays parked in resultOrSuspend until this cancellable
                        // suspension completes. The observer receives the suspension, the start
                        // and stop events, the scope, a fresh Mutex, the block and the ref it can
                        // fill with a launched job.
                        val suspension = CancellableSuspension(1, ContinuationHelpers.intercepted(this))
                        suspension.initCancellability()
                        val startEvent = LifecycleEvent.ON_START
                        val stopEvent = LifecycleEvent.ON_STOP
                        val mutex = Mutex()
                        val observer = RepeatingObserver(startEvent, launchedJob, scope, stopEvent, suspension, mutex, block)
                        observerRef.element = observer
                        lifecycle.addObserver(observer)
                        if (suspension.resultOrSuspend() === suspended) {
                            return suspended
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // Both refs may still be empty if setup threw early. Whatever job and observer
                // were recorded are cancelled and removed before any failure is rethrown.
                val job = launchedJob.element as Job?
                if (job != null) {
                    job.cancel(null)
                }
                val observer = observerRef.element as AppLifecycleObserver?
                if (observer != null) {
                    lifecycle.removeObserver(observer)
                }
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            4 -> {
                if (started) {
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // create stored invoke's value in value1, so the receiver-supplied scope is
                    // forwarded into the block along with value3 to value5.
                    val scope = value1 as CoroutineScope
                    val receiver = value2 as ReceiverScope
                    val block = ScopedBlock(
                        scope,
                        value3 as StateTarget,
                        value4 as SpecHolder,
                        value5 as OptionHolder,
                        null,
                        3
                    )
                    started = true
                    if (ContinuationHelpers.runBlockIn(receiver, block, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            5 -> {
                if (started) {
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val state = value2 as ObservedState
                    // The flow reads the observed state through a producer, and
                    // distinctUntilChanged drops values equal to the one emitted just before.
                    val flow = FlowBuilders.fromProducer(StateReader(state, 1)).distinctUntilChanged()
                    val collector = ValueCollector(
                        value3 as ValueTarget,
                        value4 as CoroutineScope,
                        value5 as ValueAction,
                        value1 as StateFlow<Any?>?,
                        3
                    )
                    started = true
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            6 -> {
                val logic = value4 as AxisLogic
                val eventRef = value5 as ObjectRef
                val controller = value3 as DragController
                var received: Any?
                var target: ObjectRef
                val scrollScope: ScrollScope
                if (started) {
                    target = value1 as ObjectRef
                    scrollScope = value2 as ScrollScope
                    ResultChecks.throwOnFailure(result)
                    received = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    scrollScope = value2 as ScrollScope
                    // The current event's delta is reversed if needed and taken as an axis value,
                    // then turned back into an axis-aligned offset for scrollBy. The amount
                    // scrollBy returns is reversed and applied through the controller's axis
                    // logic.
                    val delta = logic.toAxisValue(logic.reverseIfNeeded((eventRef.element as DragEvent).delta))
                    val axis = controller.axisLogic
                    axis.applyOffset(axis.reverseIfNeeded(scrollScope.scrollBy(1, axis.alignToAxis(axis.toOffset(delta)))))
                    // A stop event ends the drag after its delta has been scrolled, without
                    // waiting for another event.
                    if ((eventRef.element as DragEvent).isStop) {
                        return Unit
                    }
                    val events = controller.events
                    value2 = scrollScope
                    value1 = eventRef
                    started = true
                    // The next event is received from the controller's channel. At the top of the
                    // loop it replaces eventRef's element, because target is eventRef.
                    received = ScopeBuilders.coroutineScope(ChannelReceiveBlock(0, null, events), this)
                    if (received === suspended) {
                        return suspended
                    }
                    target = eventRef
                }
                while (true) {
                    target.element = received
                    val event = eventRef.element as DragEvent
                    val tracker = controller.velocityTracker
                    val uptime = event.uptime
                    val offset = event.delta
                    // The packed offset keeps x in the high 32 bits and y in the low 32 bits.
                    tracker.xTracker.addDataPoint(Float.fromBits((offset shr 32).toInt()), uptime)
                    tracker.yTracker.addDataPoint(Float.fromBits((offset and 0xffffffffL).toInt()), uptime)
                    // An event already waiting is folded in at once: its data point is added to
                    // both trackers and it is merged into the current event, so both deltas go
                    // into one scroll.
                    val pending = DragController.pollEvent(controller.events)
                    if (pending != null) {
                        val pendingTracker = controller.velocityTracker
                        val pendingUptime = pending.uptime
                        val pendingOffset = pending.delta
                        pendingTracker.xTracker.addDataPoint(Float.fromBits((pendingOffset shr 32).toInt()), pendingUptime)
                        pendingTracker.yTracker.addDataPoint(Float.fromBits((pendingOffset and 0xffffffffL).toInt()), pendingUptime)
                        eventRef.element = (eventRef.element as DragEvent).merge(pending)
                    }
                    val nextDelta = logic.toAxisValue(logic.reverseIfNeeded((eventRef.element as DragEvent).delta))
                    val nextAxis = controller.axisLogic
                    nextAxis.applyOffset(nextAxis.reverseIfNeeded(scrollScope.scrollBy(1, nextAxis.alignToAxis(nextAxis.toOffset(nextDelta)))))
                    if ((eventRef.element as DragEvent).isStop) {
                        return Unit
                    }
                    val nextEvents = controller.events
                    value2 = scrollScope
                    value1 = eventRef
                    started = true
                    received = ScopeBuilders.coroutineScope(ChannelReceiveBlock(0, null, nextEvents), this)
                    if (received === suspended) {
                        // Breaking out returns the suspension marker. On resumption the started
                        // branch restores scrollScope and eventRef from value2 and value1 and
                        // treats the result as the received event.
                        break
                    }
                    target = eventRef
                }
                return suspended
            }
            else -> {
                val source = value4 as WallpaperSource
                val appContext = source.context
                val wallpaper = value5 as WallpaperEntity
                // A snapshot of started taken on entry. Later code compares against this snapshot
                // because started is set again before the download check suspends.
                val resumed = started
                if (!resumed) {
                    ResultChecks.throwOnFailure(result)
                }
                // Once created, the temporary file is deleted on every exit except a suspension.
                var tempFile: File? = null
                try {
                    val targetFile: File
                    val workFile: File
                    var fromAssets = false
                    var allowed: Any? = null
                    if (!resumed) {
                        // Cached files live in a wallpapers folder in the cache directory, named
                        // by the URL's cache key plus .jpg. An existing non-empty file is returned
                        // without any copying.
                        val directory = File(appContext.cacheDir, "wallpapers")
                        directory.mkdirs()
                        val url = wallpaper.url
                        targetFile = File(directory, WallpaperSource.cacheKey(url) + ".jpg")
                        if (targetFile.exists() && targetFile.length() > 0L) {
                            return targetFile
                        }
                        // The temporary file is created in the same directory as the target, so
                        // the final renameTo stays within one directory.
                        workFile = File.createTempFile("wallpaper-", ".tmp", directory)
                        tempFile = workFile
                        // Asset URLs are copied straight from the app's assets, and fromAssets
                        // then skips the download-permission check and the HTTP request.
                        if (url.startsWith("assets://")) {
                            appContext.assets.open(url.removePrefix("assets://")).use { input ->
                                FileOutputStream(workFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            fromAssets = true
                        } else {
                            // Only http and https URLs can be downloaded; any other scheme drops
                            // the temporary file and yields null.
                            if (!url.startsWith("https://") &&
                                !url.startsWith("http://")
                            ) {
                                workFile.delete()
                                return null
                            }
                            // The three file slots keep the work, target and temporary files
                            // across a suspension in canDownload; value1 and value3 both hold the
                            // same file.
                            value1 = workFile
                            value2 = targetFile
                            value3 = workFile
                            started = true
                            allowed = source.canDownload(this)
                            if (allowed === suspended) {
                                return suspended
                            }
                        }
                    } else {
                        // Only the network path can suspend, so on resume fromAssets stays false
                        // and the result of canDownload is treated as the permission flag.
                        workFile = value3 as File
                        targetFile = value2 as File
                        tempFile = value1 as File?
                        ResultChecks.throwOnFailure(result)
                        allowed = result
                    }
                    if (!fromAssets) {
                        // A false answer from canDownload removes the temporary file and yields
                        // null without making any request.
                        if (!(allowed as Boolean)) {
                            tempFile?.delete()
                            return null
                        }
                        val client = source.httpClient.value
                        val builder = Request.Builder()
                        builder.url(wallpaper.url)
                        val request = builder.build()
                        // The call runs synchronously on the current thread. use closes the
                        // response whether or not its body was copied into the work file.
                        val response = client.newCall(request).execute()
                        val saved = response.use { reply ->
                            if (reply.isSuccessful) {
                                reply.body!!.source().inputStream().use { input ->
                                    FileOutputStream(workFile).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                                true
                            } else {
                                false
                            }
                        }
                        if (!saved) {
                            tempFile?.delete()
                            return null
                        }
                    }
                    // If the job was cancelled meanwhile, this throws CancellationException, which
                    // the first catch handles by deleting the temporary file and rethrowing.
                    context.ensureActive()
                    // A zero-length result counts as a failed copy, so no empty file ever reaches
                    // the cache name that the early return trusts.
                    if (workFile.length() == 0L) {
                        tempFile?.delete()
                        return null
                    }
                    // The IOException thrown here is caught by the Exception handler below, so a
                    // failed rename also ends with the temporary file deleted and null returned.
                    if (!workFile.renameTo(targetFile)) {
                        throw IOException("Unable to cache wallpaper")
                    }
                    // After a successful rename the temporary path no longer exists, so this
                    // delete has nothing left to remove.
                    tempFile?.delete()
                    return targetFile
                } catch (e: CancellationException) {
                    tempFile?.delete()
                    throw e
                } catch (e: Exception) {
                    tempFile?.delete()
                    return null
                } catch (e: Throwable) {
                    tempFile?.delete()
                    throw e
                }
            }
        }
    }
}
