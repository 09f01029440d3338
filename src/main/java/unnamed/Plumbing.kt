/*
 * Adapts bodies written as two-argument functions of an argument and a continuation to Kotlin
 * suspend calls and kotlinx flows. SuspendTask turns a suspend run into such a function, and call
 * turns such a function back into a suspend call. BlockFlow, CombinedFlow, Coroutines and
 * ScopeBuilders feed these bodies to flow, combine, launch, withContext and coroutineScope.
 * ContinuationBase is the state-machine form, ViewModelBase owns the main-thread scope, and
 * ResultChecks lets a resumed body rethrow a failure passed to it.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

typealias Continuation = kotlin.coroutines.Continuation<Any?>
typealias ObjectRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>
typealias BooleanRef = kotlin.jvm.internal.Ref.BooleanRef
typealias FloatRef = kotlin.jvm.internal.Ref.FloatRef
typealias LongRef = kotlin.jvm.internal.Ref.LongRef

object ResultChecks {
    /** A failed resume arrives as the boxed Result; anything else is the value itself. */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        // Failures arrive boxed because ContinuationBase passes a failed Result through unchanged
        // while unwrapping a success.
        if (result is Result<*>) result.exceptionOrNull()?.let { throw it }
    }
}

object Failures {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}

/** Not kotlin's Function1: AppEventHandler extends FunctionReferenceImpl, whose raw Function forbids it. */
fun interface ValueFunction {
    operator fun invoke(arg: Any?): Any?
}

/** A suspend body written as a state machine: a real Continuation that resumes its completion. */
abstract class ContinuationBase(val arity: Int, val completion: Continuation?) : Continuation {
    /**
     * Taken from the completion, so a base made with a null completion throws on first use.
     */
    override val context: CoroutineContext get() = completion!!.context

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(completion: Continuation, value: Any?): Continuation =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            // A failure is handed over as the Result itself and a success as its plain value;
            // invokeSuspend tells them apart with throwOnFailure.
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            // Suspended: the body will resume this continuation later, so the completion is not
            // resumed now.
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            // A throw from the body is passed up as a failed result instead of escaping
            // resumeWith.
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

/** A two-argument body written as a suspend function of its first argument. */
abstract class SuspendTask : (Any?, Any?) -> Any? {
    /**
     * invoke below starts run on the caller's thread with no dispatch; p1 must be the caller's
     * Continuation, and the return is run's value or COROUTINE_SUSPENDED.
     */
    abstract suspend fun run(argument: Any?): Any?

    override fun invoke(p0: Any?, p1: Any?): Any? =
        suspend { run(p0) }.startCoroutineUninterceptedOrReturn(p1 as Continuation)
}

/** Runs a two-argument body as a suspend call on [argument]. */
suspend fun ((Any?, Any?) -> Any?).call(argument: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { continuation -> invoke(argument, continuation) }

object Coroutines {
    /**
     * A null context or start falls back to the defaults; the block gets the new coroutine's scope
     * as its argument.
     */
    @JvmStatic
    fun launch(scope: Any?, context: CoroutineContext?, start: CoroutineStart?, block: (Any?, Any?) -> Any?, mask: Int): Job =
        (scope as CoroutineScope).launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { block.call(this) }

    /**
     * The block runs in the given context with that scope as its argument, and its result is
     * returned to the caller's context.
     */
    suspend fun withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?): Any? =
        kotlinx.coroutines.withContext(context) { block.call(this) }
}

object CoreUtils {
    /**
     * The upstream is started in scope as started says, and initial is held until the first value
     * arrives.
     */
    @JvmStatic
    fun stateIn(flow: Flow<Any?>, scope: CoroutineScope, started: SharingStarted, initial: Any?): StateFlow<Any?> =
        flow.stateIn(scope, started, initial)
}

/** A flow whose body is a two-argument suspend function called with the collector. */
class BlockFlow(val block: (Any?, Any?) -> Any?, mask: Byte) : Flow<Any?> by flow({ block.call(this) })

/** Combines flows with a body called on the array of their latest values. */
class CombinedFlow(val sources: Array<out Flow<Any?>>, val transform: (Any?, Any?) -> Any?, mask: Byte) :
    Flow<Any?> by combine(*sources, transform = { values -> transform.call(values) }) {
    // The one-source form: the transform still gets an array, holding one value. combine emits
    // only after every source has produced a value.
    constructor(first: Flow<Any?>, transform: (Any?, Any?) -> Any?, mask: Byte) : this(arrayOf(first), transform, mask)
}

/** The screens' view model: its scope lives on the main thread until [clear]. */
open class ViewModelBase {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs without
     * a redispatch when already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Cancels the job and every coroutine in the scope; the scope stays cancelled, so later
     * launches in it do not run.
     */
    fun clear() = scope.coroutineContext[Job]!!.cancel()
}

object ViewModelScopes {
    @JvmStatic
    fun scopeOf(model: ViewModelBase): CoroutineScope = model.scope
}

/**
 * coroutineScope returns only after every child started in the block completes, and a failing
 * child cancels the rest.
 */
object ScopeBuilders {
    /** kotlinx coroutineScope for a caller that passes its own continuation. */
    @JvmStatic
    fun coroutineScope(block: (Any?, Any?) -> Any?, continuation: Continuation): Any? =
        suspend { kotlinx.coroutines.coroutineScope { block.call(this) } }.startCoroutineUninterceptedOrReturn(continuation)
}

/** Collects a flow for a caller that passes its own continuation. */
fun Flow<Any?>.collect(collector: FlowCollector<Any?>, continuation: Continuation): Any? =
    suspend { collect(collector) }.startCoroutineUninterceptedOrReturn(continuation)
