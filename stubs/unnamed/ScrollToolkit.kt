// Stand-in for the UI toolkit's scrolling and animation parts (a plain replacement, not the library).
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/** Two floats in one long: x in the high 32 bits, y in the low 32 bits. */
class PackedOffset(@JvmField val packed: Long) {
    companion object {
        fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
        fun x(packed: Long): Float = Float.fromBits((packed shr 32).toInt())
        fun y(packed: Long): Float = Float.fromBits(packed.toInt())
    }
}

class Velocity(val packedValue: Long) {
    companion object {
        fun minus(first: Long, second: Long): Long = PackedOffset.pack(
            PackedOffset.x(first) - PackedOffset.x(second), PackedOffset.y(first) - PackedOffset.y(second))
    }
}

enum class DragAxis { Horizontal, Vertical }

/** The scope a scroll runs in: scrollBy returns the part of the delta that was used. */
fun interface ScrollContext {
    fun scrollBy(pixels: Float): Float
}

fun interface ScrollConsumer {
    fun consume(delta: Float): Float
}

class ScrollableState(val onDelta: (Float) -> Float) {
    /**
     * isScrollInProgress changes only when it is set by hand here; the toolkit's state reports
     * true while a scroll block runs.
     */
    var isScrollInProgress = false
    fun dispatchRawDelta(delta: Float): Float = onDelta(delta)
}

/** How fast a fling slows down, per second. */
class FlingSettings(val friction: Float)

interface NestedScrollConnection {
    fun onPostScroll(consumed: Long, available: Long, source: Int): Long
    suspend fun onPostFling(consumed: Long, available: Long): Velocity
}

class ScrollLogic(
    val axis: DragAxis,
    val reverseDirection: Boolean,
    @JvmField val scrollableState: ScrollableState,
    val fling: FlingSettings,
) {
    var isFlinging = false
    @JvmField val outerScope = ScrollContext { scrollableState.dispatchRawDelta(it) }

    fun toFloat(offset: Long): Float = if (axis == DragAxis.Horizontal) PackedOffset.x(offset) else PackedOffset.y(offset)
    fun toOffset(value: Float): Long = if (axis == DragAxis.Horizontal) PackedOffset.pack(value, 0f) else PackedOffset.pack(0f, value)
    fun reverseIfNeeded(value: Float): Float = if (reverseDirection) -value else value
    fun reverseIfNeeded(offset: Long): Long =
        if (reverseDirection) PackedOffset.pack(-PackedOffset.x(offset), -PackedOffset.y(offset)) else offset

    /** Scrolls the offset's own axis in scope; returns what was used, as an offset. */
    fun dispatchScroll(scope: ScrollContext, offset: Long, source: Int): Long = toOffset(scope.scrollBy(toFloat(offset)))

    /** A fling run by the toolkit's fling frame handler (SwitchLambda branch 6); returns the velocity left. */
    suspend fun doFlingAnimation(available: Long): Velocity {
        isFlinging = true
        try {
            val lastValue = FloatRef()
            val velocityLeft = FloatRef()
            velocityLeft.element = toFloat(available)
            val consumer = ScrollConsumer { reverseIfNeeded(scrollableState.dispatchRawDelta(reverseIfNeeded(it))) }
            Animations.decay(velocityLeft.element, fling.friction, SwitchLambda(lastValue, consumer, velocityLeft, fling))
            val left = velocityLeft.element
            return Velocity(
                if (axis == DragAxis.Horizontal) PackedOffset.pack(left, PackedOffset.y(available))
                else PackedOffset.pack(PackedOffset.x(available), left))
        } finally {
            isFlinging = false
        }
    }
}

/** The toolkit's default easing, the cubic curve through (0.4, 0) and (0.2, 1). */
object Easings {
    val DEFAULT: (Float) -> Float = { fraction ->
        var low = 0f
        var high = 1f
        repeat(24) { val mid = (low + high) / 2; if (cubic(mid, 0.4f, 0.2f) < fraction) low = mid else high = mid }
        cubic((low + high) / 2, 0f, 1f)
    }

    private fun cubic(t: Float, p1: Float, p2: Float) = 3 * (1 - t) * (1 - t) * t * p1 + 3 * (1 - t) * t * t * p2 + t * t * t
}

class ScrollAnimationSpec(val duration: Int, val easing: (Float) -> Float)

object AnimationSpecs {
    /** mask is the caller's default-argument mask (2: no delay). */
    fun tween(duration: Int, mask: Int, easing: (Float) -> Float) = ScrollAnimationSpec(duration, easing)
}

class AnimatedFloatState(initial: Float) {
    @JvmField val valueState = MutableStateFlow<Any?>(initial)
}

object AnimationStates {
    /** The velocity and mask only feed the toolkit's frame clock, which this stand-in does not keep. */
    fun copy(state: AnimatedFloatState, value: Float, velocity: Float, mask: Int) = AnimatedFloatState(value)
}

class VectorConverter(@JvmField val fromVector: (Any?) -> Any?)

/** What a frame handler sees of a running animation; the velocity is a one-float vector. */
class AnimationScope(initial: Float) {
    @JvmField val valueState = MutableStateFlow<Any?>(initial)
    @JvmField var velocityVector: Any? = floatArrayOf(0f)
    @JvmField val animation = VectorConverter { (it as FloatArray)[0] }
    var cancelled = false

    fun cancelAnimation() {
        cancelled = true
    }
}

object AnimationSync {
    /** The frame's value into the state the animation drives. */
    @JvmStatic
    fun copyInto(scope: AnimationScope, state: AnimatedFloatState) {
        // Only the value is copied here; the toolkit's copy also carries the velocity, the frame
        // times and the running flag into the state.
        state.valueState.value = scope.valueState.value
    }
}

/** Runs time forward in fixed frames (kotlinx delay) and hands each frame to the caller's handler. */
object Animations {
    const val FRAME_MS = 16L

    suspend fun tween(state: AnimatedFloatState, target: Float, spec: ScrollAnimationSpec, frame: ValueFunction) {
        val start = (state.valueState.value as Number).toFloat()
        val scope = AnimationScope(start)
        var time = 0L
        do {
            delay(FRAME_MS)
            val previous = scope.valueState.value as Float
            time = minOf(time + FRAME_MS, spec.duration.toLong())
            val value = if (time >= spec.duration) target else start + (target - start) * spec.easing(time.toFloat() / spec.duration)
            scope.valueState.value = value
            scope.velocityVector = floatArrayOf((value - previous) * 1000f / FRAME_MS)
            AnimationSync.copyInto(scope, state)
            frame(scope)
        } while (!scope.cancelled && time < spec.duration)
    }

    fun animateTo(state: AnimatedFloatState, target: Float, spec: ScrollAnimationSpec, sequential: Boolean,
                  frame: ValueFunction, continuation: Continuation): Any? =
        suspend { tween(state, target, spec, frame); Unit }.startCoroutineUninterceptedOrReturn(continuation)

    /** A fling from velocity (px/s) slowed by friction (1/s) until under 1 px/s or cancelled; values start at 0. */
    suspend fun decay(velocity: Float, friction: Float, frame: ValueFunction) {
        val scope = AnimationScope(0f)
        var speed = velocity
        while (!scope.cancelled && abs(speed) > 1f) {
            delay(FRAME_MS)
            val next = speed * exp(-friction * FRAME_MS / 1000f)
            scope.valueState.value = (scope.valueState.value as Float) + (speed - next) / friction
            speed = next
            scope.velocityVector = floatArrayOf(speed)
            frame(scope)
        }
    }
}

/** An animated value held within [lower, upper]. */
class ClampedAnimation(initial: Float, val lower: Float, val upper: Float) {
    @JvmField val state = AnimatedFloatState(initial)
    fun clamp(value: Any?): Any? = (value as Float).coerceIn(lower, upper)
}

class ValueMirror(initial: Any?) {
    @JvmField val latestValue = MutableStateFlow<Any?>(initial)
}

class ScrollAnimationNode(@JvmField val reverseDirection: Boolean, @JvmField val scrollLogic: ScrollLogic)

class ScrollLogicHolder(@JvmField val logic: ScrollLogic)

/** One wheel event: its delta, and whether it is applied at once rather than animated. */
class ScrollSettings(val delta: Float, val instant: Boolean)

/** Smooth wheel scrolling: events queue on [events] while a run toward the target goes on. */
class SmoothScroller {
    val events = Channel<ScrollSettings>(Channel.UNLIMITED)

    fun scrollBy(scope: ScrollContext, delta: Float): Float = scope.scrollBy(delta)

    companion object {
        /**
         * Waits up to timeout ms for the next event. Everything up to the target has been scrolled
         * by then (a direct scroll does not move the state), so the next run starts from 0 toward
         * the event's delta.
         */
        fun awaitNextStep(scroller: SmoothScroller, settingsRef: ObjectRef, targetRef: FloatRef, logic: ScrollLogic,
                          stateRef: ObjectRef, timeout: Long, continuation: Continuation): Any? =
            suspend {
                val event = withTimeoutOrNull(timeout) { scroller.events.receive() }
                if (event != null) {
                    settingsRef.element = event
                    targetRef.element = event.delta
                    stateRef.element = AnimatedFloatState(0f)
                }
                event != null
            }.startCoroutineUninterceptedOrReturn(continuation)
    }
}

/** Checked after each tween frame: an event that came meanwhile extends the target and restarts the run. */
class StepAction(val scroller: SmoothScroller, val settingsRef: ObjectRef, val targetRef: FloatRef, val logic: ScrollLogic,
                 val keepGoing: BooleanRef, variant: Byte) : ValueFunction {
    override fun invoke(p1: Any?): Any? {
        val event = scroller.events.tryReceive().getOrNull() ?: return false
        settingsRef.element = event
        targetRef.element += event.delta
        keepGoing.element = true
        return true
    }
}

/** A tween frame: scrolls the movement since the last frame; stops when not all was used or onStep asks. */
class FrameCallback(val lastValue: FloatRef, val scroller: SmoothScroller, val scope: ScrollContext, val onStep: ValueFunction,
                    variant: Byte) : ValueFunction {
    override fun invoke(p1: Any?): Any? {
        val frame = p1 as AnimationScope
        val delta = (frame.valueState.value as Float) - lastValue.element
        if (abs(delta) >= 0.5f) {
            val consumed = scroller.scrollBy(scope, delta)
            if (abs(delta - consumed) >= 0.5f) {
                frame.cancelAnimation()
                return Unit
            }
            lastValue.element += delta
        }
        if (onStep(lastValue.element) == true) frame.cancelAnimation()
        return Unit
    }
}
