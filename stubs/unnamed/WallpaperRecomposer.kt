// Stand-in for the UI toolkit's recomposer, snapshot globals and compositions (a plain replacement, not the library).
package unnamed

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The toolkit's PendingWork and InactivePendingWork states are absent, so no state here shows
 * waiting work.
 */
enum class RecomposerState { ShutDown, ShuttingDown, Inactive, Idle }

class RecomposerImpl {
    val stateLock = Any()
    var closeCause: Throwable? = null
    val stateFlow = MutableStateFlow(RecomposerState.Inactive)
    var runnerJob: Job? = null
    val recomposerInfo = Any()
    val knownCompositions = ArrayList<CompositionImpl>()

    fun knownCompositionsLocked(): List<CompositionImpl> = knownCompositions

    /** Idle while a runner is set, else Inactive; a shut-down state stays. No work waits here, so none is handed back. */
    fun deriveStateLocked(): Any? {
        if (stateFlow.value > RecomposerState.ShuttingDown) {
            stateFlow.value = if (runnerJob == null) RecomposerState.Inactive else RecomposerState.Idle
        }
        return null
    }

    companion object {
        val runningRecomposers = MutableStateFlow<Any?>(OrderedSet(ChainEnd.MARKER, ChainEnd.MARKER, LinkMap(emptyMap())))
    }
}

object ChainEnd {
    val MARKER = Any()
}

class LinkPair(val previous: Any?, val next: Any?)

/** An immutable map: put gives a new one. */
class LinkMap(val map: Map<Any?, LinkPair>) {
    fun containsKey(key: Any?) = map.containsKey(key)
    fun get(key: Any?) = map[key]
    fun put(key: Any?, value: LinkPair) = LinkMap(map + (key to value))
    fun isEmpty() = map.isEmpty()
}

/** An immutable set that keeps insertion order by linking each element to its neighbours. */
class OrderedSet(val firstElement: Any?, val lastElement: Any?, val links: LinkMap) {
    fun isEmpty() = links.isEmpty()

    fun remove(element: Any?): OrderedSet {
        val pair = links.get(element) ?: return this
        var map = LinkMap(links.map - element)
        if (pair.previous !== ChainEnd.MARKER) map = map.put(pair.previous, LinkPair(map.get(pair.previous)!!.previous, pair.next))
        if (pair.next !== ChainEnd.MARKER) map = map.put(pair.next, LinkPair(pair.previous, map.get(pair.next)!!.next))
        return OrderedSet(
            if (pair.previous === ChainEnd.MARKER) pair.next else firstElement,
            if (pair.next === ChainEnd.MARKER) pair.previous else lastElement,
            map
        )
    }
}

object CoroutineHelpers {
    fun removeRunningRecomposer(info: Any?) {
        val running = RecomposerImpl.runningRecomposers
        do {
            val current = running.value as OrderedSet
            val updated = current.remove(info)
        } while (current !== updated && !running.compareAndSet(current, updated))
    }
}

object SnapshotGlobals {
    val lock = Any()
    val globalSnapshot = AtomicLong()
    var applyObservers: List<Any?> = emptyList()

    /** Moves the global snapshot on to a new id. */
    fun advance(snapshot: AtomicLong) {
        // Only the counter moves, unlike the toolkit's global snapshot advance, which also applies
        // pending changes and calls the apply observers.
        snapshot.incrementAndGet()
    }
}

/** The recomposer's apply observer. */
class RecomposerCallback(val recomposer: RecomposerImpl, mask: Int)

class ObserverHandle(val observer: Any?, mask: Int) {
    fun dispose() = synchronized(SnapshotGlobals.lock) {
        SnapshotGlobals.applyObservers -= observer
    }
}

class RecomposeScope(val owner: CompositionImpl?)

class CompositionImpl {
    val slotTable = SlotTable()
    val invalidations = LinkedHashSet<RecomposeScope>()

    /**
     * The instance is ignored and nothing is returned, unlike the toolkit's composition, which
     * records the changed instance and reports an invalidation result.
     */
    fun invalidate(scope: RecomposeScope, instance: Any?) {
        invalidations.add(scope)
    }

    class SlotTable {
        val slots = ArrayList<Any?>()
    }
}

open class FrameClockRef

fun interface RunnerBlock {
    suspend fun run(scope: CoroutineScope, parentFrameClock: FrameClockRef)
}

/** The runner's body, run in the scope it is invoked with. */
class ComposeBlock(val block: RunnerBlock, val frameClock: FrameClockRef, completion: Continuation?, mask: Int) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? = block.run(argument as CoroutineScope, frameClock)
}

object ComposeErrors {
    fun runtimeError(message: String): Nothing = throw IllegalStateException("Compose Runtime internal error ($message)")
}
