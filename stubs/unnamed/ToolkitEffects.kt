// Stand-in for the UI toolkit's effects: launched blocks, lifecycle watchers, listener and saveable registries, observed scopes, event channels (not the library).
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/** Variant 6: a trigger selects its page in the state, then the pager scrolls there. */
class SuspendBlock(val event: Any?, val state: Any?, val controller: Any?, completion: Continuation?, val variant: Byte) :
    SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val page = (event as TriggerEvent).page
        (state as MutableStateFlow<Any?>).value = page
        (controller as PageController).animateScrollToPage(page)
        return Unit
    }
}

class DisposeScope

/** Receivers of the start/stop (EventCallback) and resume/pause (StateCallback) effects. */
class EventCallback

class StateCallback

/**
 * Variant 0 runs the effect on start and its result (a function) on stop; variant 1 the same on
 * resume and pause.
 */
class LifecycleWatcher(val callback: Any?, val pending: ObjectRef, val onEvent: ValueFunction, val variant: Byte) :
    AppLifecycleObserver {
    override fun onStateChanged(owner: LifecycleHolder, event: LifecycleEvent) {
        val start = if (variant.toInt() == 0) LifecycleEvent.ON_START else LifecycleEvent.ON_RESUME
        val stop = if (variant.toInt() == 0) LifecycleEvent.ON_STOP else LifecycleEvent.ON_PAUSE
        if (event == start) pending.element = onEvent(callback)
        if (event == stop) runPending(pending)
    }
}

@Suppress("UNCHECKED_CAST")
private fun runPending(pending: ObjectRef) {
    val cleanup = pending.element as (() -> Any?)?
    pending.element = null
    cleanup?.invoke()
}

/** Variants 1 and 2 end a lifecycle watcher; variant 4 saves a registry entry and unregisters it. */
class DisposeLambda(val first: Any?, val second: Any?, val third: Any?, val variant: Byte) {
    fun dispose() {
        if (variant.toInt() == 4) {
            val holder = first as SaveableHolder
            holder.restoredStates[second] = (third as RegistryEntry).state
            holder.registries.remove(second)
        } else {
            (first as LifecycleHolder).lifecycle().removeObserver(second as AppLifecycleObserver)
            runPending(third as ObjectRef)
        }
    }
}

/** Lets only the thread that made it use it. */
class ThreadGuard {
    private val thread = Thread.currentThread()

    fun check(method: String) = check(Thread.currentThread() === thread) { "$method must be called on ${thread.name}" }
}

/** Hands its value to every listener's state on refresh. */
class ListenerRegistry {
    @JvmField
    val guard = ThreadGuard()

    @JvmField
    val listeners = ArrayList<StateListener>()
    var value: Any? = null

    fun refresh() {
        for (listener in listeners) listener.state.value = value
    }
}

class ListenerHost {
    @JvmField
    val registry = ListenerRegistry()
}

class StateListener(val state: MutableStateFlow<Any?>)

/** On start the state catches up with the host's value. */
class HostLifecycleObserver(val host: ListenerHost, val state: MutableStateFlow<Any?>, variant: Byte) : AppLifecycleObserver {
    override fun onStateChanged(owner: LifecycleHolder, event: LifecycleEvent) {
        if (event == LifecycleEvent.ON_START) state.value = host.registry.value
    }
}

class ListenerDisposer(val owner: LifecycleHolder, val observer: AppLifecycleObserver, val host: ListenerHost, val listener: StateListener) {
    fun dispose() {
        owner.lifecycle().removeObserver(observer)
        synchronized(host) { host.registry.listeners.remove(listener) }
    }
}

class ObservedScope

/** Scopes by key: one scope alone, or several in a PackedSet. */
class ScopeIndex {
    @JvmField
    val scopes = Scopes()

    class Scopes : HashMap<Any?, Any?>() {
        fun lookup(key: Any?) = get(key)
    }
}

/**
 * A set laid out as an open-addressing table: 2^n - 1 slots, a metadata byte per slot (below 0x80
 * full, 0x80 empty, 0xFF the end sentinel), eight bytes to a long.
 */
class PackedSet(vararg items: Any?) {
    @JvmField
    val elements: Array<Any?>

    @JvmField
    val metadata: LongArray

    init {
        var capacity = 7
        while (capacity < items.size) capacity = capacity * 2 + 1
        elements = arrayOfNulls(capacity)
        metadata = LongArray((capacity + 15) / 8) { -0x7f7f7f7f7f7f7f80L }
        metadata[capacity shr 3] = metadata[capacity shr 3] or (0xffL shl (capacity and 7) * 8)
        // Items fill slots in argument order rather than at hashed positions, as
        // androidx.collection's ScatterSet places them, and duplicate items are kept rather than
        // merged.
        items.forEachIndexed { slot, item ->
            elements[slot] = item
            val shift = (slot and 7) * 8
            metadata[slot shr 3] = metadata[slot shr 3] and (0xffL shl shift).inv() or ((item.hashCode() and 0x7f).toLong() shl shift)
        }
    }
}

class NavEventState {
    @JvmField
    var handler: NavEventHandler? = null
}

/** A back handler of one dispatcher; remove takes it off that dispatcher. */
class NavEventHandler(val dispatcher: EventDispatcher) {
    fun remove() {
        dispatcher.handlers.remove(this)
    }
}

/** Variant 2: the handler leaves its dispatcher and the state is free again. */
class DetachLambda(val handler: NavEventHandler, val state: NavEventState, variant: Byte) {
    fun dispose() {
        handler.remove()
        state.handler = null
    }
}

class SharedHelpers {
    companion object {
        @JvmStatic
        fun failWithParts(vararg parts: Any?): Nothing = throw IllegalStateException(parts.joinToString(""))

        @JvmStatic
        fun failWithKey(key: Any?, suffix: String, prefix: String): Nothing = throw IllegalArgumentException(prefix + key + suffix)
    }
}

class KeyedMap : LinkedHashMap<Any?, Any?>()

class RegistryEntry(var state: Any?)

class SaveableHolder {
    @JvmField
    val registries = KeyedMap()

    @JvmField
    val restoredStates = HashMap<Any?, Any?>()
}

class RestoreScope

class RestoreHandle(val keys: Set<*>, val content: ContentLambda, val scope: RestoreScope, val onRestore: ValueFunction)

fun interface FailureHandler {
    fun onFailure(throwable: Throwable)
}

fun interface UndeliveredHandler {
    fun onUndelivered(element: Any?, throwable: Throwable)
}

class EventChannel {
    private val buffer = ArrayDeque<Any?>()
    var closeCause: Throwable? = null
    var closed = false

    fun send(element: Any?) {
        // Sending after close throws IllegalStateException here, while a kotlinx.coroutines
        // Channel throws ClosedSendChannelException, or the close cause if one was given.
        check(!closed) { "Channel was closed" }
        buffer.addLast(element)
    }

    fun close(cause: Throwable?, cancel: Boolean): Boolean {
        if (closed) return false
        closed = true
        closeCause = cause
        return true
    }

    /** The next buffered element, or a failed result once the buffer is empty. */
    fun poll(): Any? = if (buffer.isEmpty()) ChannelResults.Failed(closeCause) else buffer.removeFirst()
}

object ChannelResults {
    class Failed(val cause: Throwable?)

    @JvmStatic
    fun valueOrNull(result: Any?) = if (result is Failed) null else result
}
