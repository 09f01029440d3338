/*
 * A single suspend-lambda class whose bodies are chosen by variant. invoke casts the first
 * argument to the type that variant expects. create puts that argument into a fresh instance that
 * shares block and variant, and invokeSuspend then runs the body. Each body uses started to tell
 * the first run from a resume. On the first run it checks the incoming result, sets started and
 * calls block, returning COROUTINE_SUSPENDED if block suspends. On a resume it only rethrows a
 * failed result before producing its value.
 */
package unnamed

import java.util.LinkedHashMap
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Four suspending bodies are selected by variant: 0 freezes the snapshot returned by block, 1 runs
 * block on a copy, 2 runs block in a CoroutineScope, and 3 runs block for a collector inside
 * coroutineScope. started tells invokeSuspend whether this is a resume.
 */
class StateUpdateContinuation(
    val block: (Any?, Any?) -> Any?,
    completion: Continuation?,
    val variant: Byte
) : ContinuationBase(2, completion), (Any?, Any?) -> Any? {

    /**
     * Set just before block is called, so a resume after suspension goes straight to result
     * handling.
     */
    var started: Boolean = false
    /**
     * Argument from create. Variant 1 replaces it with the copied snapshot so that a resume can
     * return that copy.
     */
    var argument: Any? = null

    override fun invoke(p0: Any?, p1: Any?): Any? {
        return when (variant.toInt()) {
            0 -> {
                val snapshot = p0 as PreferencesSnapshot
                (create(p1 as Continuation, snapshot) as StateUpdateContinuation).invokeSuspend(Unit)
            }
            1 -> {
                val snapshot = p0 as PreferencesSnapshot
                (create(p1 as Continuation, snapshot) as StateUpdateContinuation).invokeSuspend(Unit)
            }
            2 -> {
                val scope = p0 as CoroutineScope
                (create(p1 as Continuation, scope) as StateUpdateContinuation).invokeSuspend(Unit)
            }
            else -> {
                val collector = p0 as ValueCollector
                (create(p1 as Continuation, collector) as StateUpdateContinuation).invokeSuspend(Unit)
            }
        }
    }

    override fun create(completion: Continuation, value: Any?): Continuation {
        val created = when (variant.toInt()) {
            0 -> StateUpdateContinuation(block, completion, 0.toByte())
            1 -> StateUpdateContinuation(block, completion, 1.toByte())
            2 -> StateUpdateContinuation(block, completion, 2.toByte())
            else -> StateUpdateContinuation(block, completion, 3.toByte())
        }

        created.argument = value

        return created
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED

        when (variant.toInt()) {
            0 -> {
                // Run the transform, then freeze the snapshot it returned
                var outcome: Any? = result
                val resumed = started
                if (resumed) {
                    if (!resumed) {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.throwOnFailure(outcome)
                } else {
                    ResultChecks.throwOnFailure(outcome)
                    val snapshot = argument as PreferencesSnapshot
                    started = true
                    // The snapshot that gets frozen is block's return value, or the result passed
                    // in on a resume.
                    outcome = block.invoke(snapshot, this)
                    if (outcome === suspended) return suspended
                }
                val updated = outcome as PreferencesSnapshot
                // The flag is set on the snapshot block returned, not on the input.
                updated.frozen.flag.set(true)
                return updated
            }
            1 -> {
                // Hand a mutable copy of the snapshot to the transform and return the copy
                var outcome: Any? = suspended
                val resumed = started
                if (resumed) {
                    if (resumed) {
                        outcome = argument as PreferencesSnapshot
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val map = (argument as PreferencesSnapshot).asMap()
                    // A new LinkedHashMap with the same entries in the same order, so the map
                    // block sees is not the input snapshot's map.
                    val copy = LinkedHashMap(map)
                    val snapshot = PreferencesSnapshot(copy, false)
                    argument = snapshot
                    started = true
                    // block's own return value is ignored: the outcome is the copy, or
                    // COROUTINE_SUSPENDED if block suspended.
                    if (block.invoke(snapshot, this) !== suspended) {
                        outcome = snapshot
                    }
                }
                return outcome
            }
            2 -> {
                var outcome: Any? = Unit
                val resumed = started
                if (resumed) {
                    if (resumed) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = argument as CoroutineScope
                    started = true
                    // Variant 2 returns Unit whatever block yields, unless block suspends.
                    if (block.invoke(scope, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                var outcome: Any? = Unit
                val resumed = started
                if (resumed) {
                    if (resumed) {
                        ResultChecks.throwOnFailure(result)
                    } else {
                        Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val collector = argument as ValueCollector
                    // The collector and block are wrapped into one body for
                    // ScopeBuilders.coroutineScope. Variant 3 returns Unit once that body
                    // completes.
                    val collectBlock = CollectorBlock(collector, block, null, 11.toByte())
                    started = true
                    if (ScopeBuilders.coroutineScope(collectBlock, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }
}
