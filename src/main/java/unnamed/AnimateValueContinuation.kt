/*
 * Moves a scroll position toward the value in targetRef in a loop that can suspend and later
 * resume at the step recorded in label. Each pass compares the target with the value held by the
 * AnimatedFloatState in stateRef. If settings are instant or the gap is below maxStep, the whole
 * gap is scrolled at once. Otherwise one maxStep jump is scrolled and the rest is animated with a
 * tween whose length is the remaining distance divided by speed, capped at 100. After each move
 * SmoothScroller.awaitNextStep is given 50 minus the time already spent, and its Boolean result
 * decides whether another pass runs.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.roundToInt

class AnimateValueContinuation(
    val targetRef: FloatRef,
    val stateRef: ObjectRef,
    val settingsRef: ObjectRef,
    val maxStep: Float,
    val scroller: SmoothScroller,
    val speed: Float,
    val scrollLogic: ScrollLogic,
    completion: Continuation?
) : ContinuationBase(2, completion), (Any?, Any?) -> Any? {
    /**
     * Shared keepGoing flag, kept here so it survives suspension.
     */
    var loopRef: BooleanRef? = null
    /**
     * Flag that the resumed awaitNextStep result is written into; it stays null while an animation
     * is pending at label 2.
     */
    var resumeRef: BooleanRef? = null
    /**
     * Tween duration of the step in flight, read back at label 2 so the following wait gets 50
     * minus it.
     */
    var stepDuration: Int = 0
    /**
     * Resume point: 0 is the start, 1 follows an instant-scroll wait, 2 follows the animation, and
     * 3 follows the wait after an animation.
     */
    var label: Byte = 0
    /**
     * ScrollContext received through create, restored after each resume for the scrollBy calls.
     */
    var scopeValue: Any? = null

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val scope = p0 as ScrollContext
        // Builds a fresh continuation bound to the scope and runs it from label 0.
        return (create(p1 as Continuation, scope) as AnimateValueContinuation).invokeSuspend(Unit)
    }

    /**
     * Copies the captured refs and settings; the new instance starts at label 0 with no loop
     * state.
     */
    override fun create(completion: Continuation, value: Any?): Continuation {
        val created = AnimateValueContinuation(
            targetRef,
            stateRef,
            settingsRef,
            maxStep,
            scroller,
            speed,
            scrollLogic,
            completion
        )
        created.scopeValue = value
        return created
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        val scope: ScrollContext
        val keepGoing: BooleanRef
        // Resume at the suspension point recorded in label
        when (label.toInt()) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                scope = scopeValue as ScrollContext
                // keepGoing starts true, so the first pass always runs.
                keepGoing = BooleanRef()
                keepGoing.element = true
            }
            1 -> {
                val pending = resumeRef!!
                keepGoing = loopRef!!
                scope = scopeValue as ScrollContext
                ResultChecks.throwOnFailure(result)
                // Stores the resumed awaitNextStep result, which decides whether the loop goes on.
                pending.element = result as Boolean
            }
            2 -> {
                val elapsed = stepDuration
                keepGoing = loopRef!!
                scope = scopeValue as ScrollContext
                ResultChecks.throwOnFailure(result)
                // keepGoing is handed to the animation's step action. If it is still false after
                // the animation, the wait gets what is left of 50, e.g. a 30-long tween leaves 20.
                if (!keepGoing.element) {
                    scopeValue = scope
                    loopRef = keepGoing
                    resumeRef = keepGoing
                    label = 3
                    val next = SmoothScroller.awaitNextStep(
                        scroller,
                        settingsRef,
                        targetRef,
                        scrollLogic,
                        stateRef,
                        50L - elapsed,
                        this
                    )
                    if (next === suspended) return suspended
                    keepGoing.element = next as Boolean
                }
            }
            3 -> {
                val pending = resumeRef!!
                keepGoing = loopRef!!
                scope = scopeValue as ScrollContext
                ResultChecks.throwOnFailure(result)
                pending.element = result as Boolean
            }
            else -> {
                Failures.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        while (true) {
            // The loop ends once the last wait or step action requested no further pass.
            if (!keepGoing.element) return Unit
            // The flag is cleared before each pass, so only a fresh result can ask for another
            // one.
            keepGoing.element = false
            val delta = targetRef.element - ((stateRef.element as AnimatedFloatState).valueState.value as Number).toFloat()
            val instant = (settingsRef.element as ScrollSettings).instant
            if (!instant) {
                // Example: with maxStep 100, a delta of 250 takes this branch, while a delta of 40
                // falls through to a single scrollBy of 40.
                if (!(Math.abs(delta) < maxStep)) {
                    // Large distance: move one step now and animate the rest
                    val step = Math.signum(delta) * maxStep
                    // Jumps by maxStep toward the target, e.g. a delta of -250 gives a step of
                    // -100, and records the new value in a copied state so the animation starts
                    // from there.
                    scroller.scrollBy(scope, step)
                    val current = stateRef.element as AnimatedFloatState
                    val moved = AnimationStates.copy(
                        current,
                        (current.valueState.value as Number).toFloat() + step,
                        0.0f,
                        30
                    )
                    stateRef.element = moved
                    // Remaining distance divided by speed, rounded; 150 left at speed 0.5 gives
                    // 300, which the cap cuts to 100.
                    var duration = (
                        Math.abs(targetRef.element - (moved.valueState.value as Number).toFloat()) / speed
                    ).roundToInt()
                    if (duration > 100) {
                        duration = 100
                    }
                    val animState = stateRef.element as AnimatedFloatState
                    val target = targetRef.element
                    val onStep = StepAction(scroller, settingsRef, targetRef, scrollLogic, keepGoing, 5.toByte())
                    scopeValue = scope
                    loopRef = keepGoing
                    resumeRef = null
                    // Loop state is saved before animateTo because that call may suspend and
                    // resume at label 2.
                    stepDuration = duration
                    label = 2
                    val start = FloatRef()
                    start.element = (animState.valueState.value as Number).toFloat()
                    val spec = AnimationSpecs.tween(duration, 2, Easings.DEFAULT)
                    val frame = FrameCallback(start, scroller, scope, onStep, 6.toByte())
                    val animated = Animations.animateTo(animState, target, spec, true, frame, this)
                    if (animated === suspended) return suspended
                    if (!keepGoing.element) {
                        scopeValue = scope
                        loopRef = keepGoing
                        resumeRef = keepGoing
                        label = 3
                        val next = SmoothScroller.awaitNextStep(
                            scroller,
                            settingsRef,
                            targetRef,
                            scrollLogic,
                            stateRef,
                            50L - duration,
                            this
                        )
                        if (next === suspended) return suspended
                        keepGoing.element = next as Boolean
                    }
                    continue
                }
            }
            // The whole gap is scrolled in one go, followed by a full 50 wait before the next
            // check.
            scroller.scrollBy(scope, delta)
            scopeValue = scope
            loopRef = keepGoing
            resumeRef = keepGoing
            label = 1
            val next = SmoothScroller.awaitNextStep(
                scroller,
                settingsRef,
                targetRef,
                scrollLogic,
                stateRef,
                50L,
                this
            )
            if (next === suspended) return suspended
            keepGoing.element = next as Boolean
        }
    }
}
