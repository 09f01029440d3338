// Stand-in for the lifecycle's repeat-on-start observer, a cancellable suspension and a receiver scope (a plain replacement, not the libraries).
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * intercepted here wraps afresh on each call and for any continuation, unlike the standard
 * library's, which caches the wrapper and leaves continuations that are not its own coroutine
 * frames as they are.
 */
object ContinuationHelpers {
    /** The continuation wrapped by its context's dispatcher, if it has one. */
    fun intercepted(continuation: Continuation): Continuation =
        continuation.context[ContinuationInterceptor]?.interceptContinuation(continuation) ?: continuation

    /** Runs the block with the receiver, one block at a time. */
    fun runBlockIn(receiver: ReceiverScope, block: (Any?, Any?) -> Any?, continuation: Continuation): Any? =
        suspend { receiver.mutex.withLock { block.call(receiver) } }.startCoroutineUninterceptedOrReturn(continuation)
}

/** A suspension that is resumed once: by resume, or by the cancellation of its job. */
class CancellableSuspension(mode: Int, val delegate: Continuation) {
    private val state = AtomicReference<Any?>(PENDING)
    private var handle: DisposableHandle? = null

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        handle = delegate.context[Job]?.invokeOnCompletion(onCancelling = true) { cause ->
            resumeWith(Result.failure(cause ?: CancellationException("Cancelled")))
        }
    }

    fun resume(value: Any?) = resumeWith(Result.success(value))

    private fun resumeWith(result: Result<Any?>) {
        while (true) {
            val current = state.get()
            if (current is Result<*>) return
            if (state.compareAndSet(current, result)) {
                handle?.dispose()
                if (current === SUSPENDED) delegate.resumeWith(result)
                return
            }
        }
    }

    /** The result when it came before the caller suspends, else COROUTINE_SUSPENDED. */
    fun resultOrSuspend(): Any? {
        if (state.compareAndSet(PENDING, SUSPENDED)) return COROUTINE_SUSPENDED
        return (state.get() as Result<*>).getOrThrow()
    }

    private companion object {
        val PENDING = Any()
        val SUSPENDED = Any()
    }
}

/** Launches the block when the lifecycle reaches the start event, cancels it at the stop event, and ends the wait at destroy. */
class RepeatingObserver(
    val startEvent: LifecycleEvent,
    val launchedJob: ObjectRef,
    val scope: CoroutineScope,
    val stopEvent: LifecycleEvent,
    val suspension: CancellableSuspension,
    val mutex: Mutex,
    val block: (Any?, Any?) -> Any?
) : AppLifecycleObserver {
    override fun onStateChanged(owner: LifecycleHolder, event: LifecycleEvent) {
        if (event == startEvent) {
            launchedJob.element = scope.launch { mutex.withLock { coroutineScope { block.call(this) } } }
            return
        }
        if (event == stopEvent) {
            (launchedJob.element as Job?)?.cancel()
            launchedJob.element = null
        }
        if (event == LifecycleEvent.ON_DESTROY) suspension.resume(Unit)
    }
}

/** The scope a block runs in; it runs one block at a time. */
class ReceiverScope {
    val mutex = Mutex()
}

class StateTarget(var value: Any?)

class SpecHolder(val spec: Any?)

class OptionHolder(val option: Any?)

/** The block run in a receiver scope: it sets the target to the spec with its option. */
class ScopedBlock(
    val scope: CoroutineScope,
    val target: StateTarget,
    val spec: SpecHolder,
    val option: OptionHolder,
    completion: Continuation?,
    mask: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(receiver: Any?, continuation: Any?): Any? {
        target.value = spec.spec to option.option
        return Unit
    }
}
