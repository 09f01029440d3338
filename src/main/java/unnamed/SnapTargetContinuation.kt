/*
 * Moves an anchored state to targetOffset and keeps its anchor values consistent. If targetOffset
 * differs from currentOffset, it suspends in animateTo toward the target and passes along the
 * state's current target value. If they are equal, it runs an update under the state's drag mutex
 * so that currentValue and targetValue both equal localInfo. That update is skipped when anchors
 * are null or both values already match. Label 0 starts, 1 resumes after animateTo, and 2 resumes
 * after the mutex update.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class SnapTargetContinuation(
    val targetOffset: Float,
    val currentOffset: Float,
    val anchorState: AnchoredState,
    local: AnchorValue,
    completion: Continuation?
) : ContinuationBase(2, completion), (Any?, Any?) -> Any? {

    val localInfo: AnchorValue
    var label: Byte = 0

    init {
        this.localInfo = local
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        return (create(p1 as Continuation, p0 as CoroutineScope) as SnapTargetContinuation).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation, value: Any?): Continuation {
        // Only the captured values are copied; the new instance starts at label 0.
        return SnapTargetContinuation(targetOffset, currentOffset, anchorState, localInfo, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        val state: AnchoredState = anchorState
        val current: Float = currentOffset
        val target: Float = targetOffset
        if (label.toInt() == 0) {
            ResultChecks.throwOnFailure(result)
            if (target != current) {
                label = 1
                if (state.animateTo(target, state.targetValue.value, this) === suspended) return suspended
            }
        } else if (label.toInt() == 1) {
            ResultChecks.throwOnFailure(result)
        } else if (label.toInt() == 2) {
            ResultChecks.throwOnFailure(result)
            return Unit
        } else {
            Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        // Already in place: make sure both current and target value point at the local anchor
        if (target == current) {
            // Set before mutate, so a resume returns straight away.
            label = 2
            val anchors = state.anchors
            if (anchors != null) {
                val currentValue = state.currentValue.value
                val local = localInfo
                if (currentValue != local || state.targetValue.value != local) {
                    val update = AnchorUpdateAction(state, local, anchors, null, 1.toByte())
                    val updated = MutexSupport.mutate(state.dragMutex, update, this)
                    if (updated === suspended) return suspended
                }
            }
        }
        return Unit
    }
}
