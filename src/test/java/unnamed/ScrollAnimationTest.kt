/*
 * Plain JUnit tests for scroll and drag arithmetic: the smooth-scroll continuation, nested fling,
 * anchored snapping, clamped animation frames, cancelling an animation whose scroll is not
 * consumed, fling frames, anchored placement and slider index selection. The recorder logs every
 * delta the animations dispatch and reports it fully consumed. The shared logic has a state that
 * takes whatever it is given. Lambdas built with numeric kinds are invoked directly with hand-made
 * frames, and the assertions show each kind's effect.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollAnimationTest {
    private val deltas = mutableListOf<Float>()
    /**
     * Returns the whole delta, so nothing in these runs counts as unconsumed.
     */
    private val recorder = ScrollContext { deltas += it; it }
    private val logic = ScrollLogic(DragAxis.Vertical, false, ScrollableState { it }, FlingSettings(4f))

    /**
     * Refs play the part of captured variables; the continuation uses 40 as the largest direct
     * step and 0.5 as speed.
     */
    private fun smoothScroll(target: Float, instant: Boolean, scroller: SmoothScroller) = runBlocking {
        val targetRef = FloatRef().apply { element = target }
        val stateRef = ObjectRef().apply { element = AnimatedFloatState(0f) }
        val settingsRef = ObjectRef().apply { element = ScrollSettings(target, instant) }
        AnimateValueContinuation(targetRef, stateRef, settingsRef, 40f, scroller, 0.5f, logic, null).call(recorder)
        (stateRef.element as AnimatedFloatState).valueState.value
    }

    @Test
    fun stepOfMaxStepThenTweenCappedAt100() {
        val end = smoothScroll(150f, false, SmoothScroller())
        // The first step is capped at the 40 maximum.
        assertEquals(40f, deltas[0])
        // 110 left at speed 0.5 would take 220 ms; capped at 100, the first 16 ms frame is 0.16 of the tween.
        assertEquals(110f * Easings.DEFAULT(0.16f), deltas[1], 0.01f)
        assertEquals(150f, deltas.sum(), 0.5f)
        assertEquals(150f, end)
    }

    @Test
    fun shortOrInstantGoesDirectlyAndAWaitTakesTheNextEvent() {
        val scroller = SmoothScroller()
        scroller.events.trySend(ScrollSettings(100f, true))
        // 30 is under the 40 step, so it goes in one delta, then the wait picks up the queued
        // instant 100 and applies it directly.
        smoothScroll(30f, false, scroller)
        assertEquals(listOf(30f, 100f), deltas)
    }

    @Test
    fun eventDuringTweenExtendsTarget() {
        val scroller = SmoothScroller()
        scroller.events.trySend(ScrollSettings(20f, false))
        smoothScroll(150f, false, scroller)
        // The 20 queued during the tween is added to the 150 target.
        assertEquals(170f, deltas.sum(), 0.5f)
    }

    @Test
    fun nestedFlingTakesLeftoverScrollAndFling() = runBlocking {
        var room = 100f
        // Negative deltas are consumed only until room is spent; positive ones are taken in full
        // and add to room.
        val state = ScrollableState { d -> val used = maxOf(d, -room); room += used; used }
        val handler = NestedFlingHandler(ScrollLogic(DragAxis.Vertical, true, state, FlingSettings(4f)), true)
        // With no scroll in progress the whole available offset is returned as consumed; during
        // one, none is.
        assertEquals(PackedOffset.pack(0f, 50f), handler.onPostScroll(0L, PackedOffset.pack(0f, 50f), 1))
        state.isScrollInProgress = true
        assertEquals(0L, handler.onPostScroll(0L, PackedOffset.pack(0f, 50f), 1))
        state.isScrollInProgress = false
        val used = handler.onPostFling(0L, PackedOffset.pack(7f, 1000f)).packedValue
        assertEquals(0f, room, 0.5f)
        // The fling stops once the 50 px left are used, at about e^(-4 * 0.064) of its velocity.
        assertEquals(0f, PackedOffset.x(used))
        assertEquals(1000f - 1000f * Math.exp(-4 * 0.064).toFloat(), PackedOffset.y(used), 1f)
        handler.enabled = false
        // Once disabled, both callbacks return zero.
        assertEquals(0L, handler.onPostScroll(0L, PackedOffset.pack(0f, 50f), 1))
        assertEquals(0L, handler.onPostFling(0L, PackedOffset.pack(0f, 50f)).packedValue)
    }

    @Test
    fun snapAnimatesToNewOffsetOrSettlesOnAnchor() = runBlocking {
        val a = AnchorValue("a")
        val b = AnchorValue("b")
        val state = AnchoredState(a, AnchorMap(mapOf(a to 100f, b to 200f)))
        state.offset.value = 0f
        // From offset 0 with a 100 target, the state animates there and settles on anchor a, which
        // sits at 100.
        SnapTargetContinuation(100f, 0f, state, a, null).call(this)
        assertEquals(100f, state.offset.floatValue())
        assertEquals(a, state.currentValue.value)
        state.dragTarget.value = AnchorValue("c")
        // With an unknown drag target and the offset already at 100, the state settles on b for
        // current and target without moving.
        SnapTargetContinuation(100f, 100f, state, b, null).call(this)
        assertEquals(b, state.currentValue.value)
        assertEquals(b, state.targetValue.value)
        assertEquals(100f, state.offset.floatValue())
    }

    @Test
    fun clampFrame() {
        // The bounds are 0 and 100.
        val animation = ClampedAnimation(0f, 0f, 100f)
        val mirror = ValueMirror(0f)
        val changed = BooleanRef()
        val inside = AnimationScope(50f)
        SwitchLambda(animation, mirror, changed, 0.toByte()).invoke(inside)
        assertEquals(50f, animation.state.valueState.value)
        // A value inside the bounds passes through without cancelling or flagging a change.
        assertFalse(inside.cancelled || changed.element)
        val outside = AnimationScope(120f)
        SwitchLambda(animation, mirror, changed, 0.toByte()).invoke(outside)
        assertEquals(100f, animation.state.valueState.value)
        assertEquals(100f, mirror.latestValue.value)
        // 120 is clamped to 100, the mirror gets it, the animation is cancelled and the change
        // flag set.
        assertTrue(outside.cancelled && changed.element)
    }

    /**
     * invokeOnCompletion calls the handler at once on an already finished job, so the message is
     * known before returning.
     */
    private fun cancelMessage(job: Job): String? {
        var message: String? = null
        job.invokeOnCompletion { message = it?.message }
        return message
    }

    @Test
    fun scrollNotConsumedCancels() {
        // This state consumes at most 4 px per call.
        val limited = ScrollLogic(DragAxis.Vertical, false, ScrollableState { d -> d.coerceIn(-4f, 4f) }, FlingSettings(4f))
        val job = Job()
        val frame = SwitchLambda(ScrollAnimationNode(true, limited), ScrollAnimationSpec(0, Easings.DEFAULT), job, ScrollLogicHolder(limited))
        // 3 px is fully consumed, so the job stays active.
        frame.invoke(3f)
        assertFalse(job.isCancelled)
        // Only 4 of 10 px are consumed, so the job is cancelled with both numbers in its message.
        frame.invoke(10f)
        assertEquals("Scroll animation cancelled because scroll was not consumed (4.0 < 10.0)", cancelMessage(job))
        // Without reverseDirection the delta is dispatched negated and the consumed amount turned back.
        val other = Job()
        SwitchLambda(ScrollAnimationNode(false, limited), ScrollAnimationSpec(0, Easings.DEFAULT), other, ScrollLogicHolder(limited)).invoke(-10f)
        assertEquals("Scroll animation cancelled because scroll was not consumed (-4.0 < -10.0)", cancelMessage(other))
    }

    @Test
    fun flingFrame() {
        val previous = FloatRef().apply { element = 10f }
        val velocity = FloatRef()
        val frame = AnimationScope(13f).apply { velocityVector = floatArrayOf(500f) }
        // Frame 13 after 10 gives a 3 px delta; the consumer takes 2.4, and a 0.6 shortfall
        // cancels after saving the velocity and value.
        SwitchLambda(previous, ScrollConsumer { it - 0.6f }, velocity, FlingSettings(4f)).invoke(frame)
        assertEquals(13f, previous.element)
        assertEquals(500f, velocity.element)
        assertTrue(frame.cancelled)
        val next = AnimationScope(16f)
        // 3 px with 2.5 consumed leaves 0.5, which does not cancel.
        SwitchLambda(previous, ScrollConsumer { it - 0.5f }, velocity, FlingSettings(4f)).invoke(next)
        assertFalse(next.cancelled)
    }

    @Test
    fun anchoredPlacement() {
        val a = AnchorValue("a")
        val b = AnchorValue("b")
        val state = AnchoredState(a, AnchorMap(mapOf(a to 0f, b to 80f)))
        state.offset.value = 30.4f
        state.dragTarget.value = b
        fun place(axis: DragAxis, dir: LayoutDir, lookahead: Boolean): List<Int> {
            val node = AnchoredDragNode(state, axis, "sheet").apply { layoutNode = LayoutNode(dir, null) }
            val child = ChildPlaceable()
            val context = PlacementContext()
            SwitchLambda(LookaheadNode(lookahead), node, child, 9.toByte()).invoke(context)
            assertFalse(context.placingFlag)
            return listOf(child.x, child.y)
        }
        // 30.4 is placed at 30; lookahead uses the drag target's anchor, b at 80.
        assertEquals(listOf(30, 0), place(DragAxis.Horizontal, LayoutDir.Ltr, false))
        assertEquals(listOf(80, 0), place(DragAxis.Horizontal, LayoutDir.Ltr, true))
        // Right to left mirrors horizontal placement; vertical placement ignores direction.
        assertEquals(listOf(-30, 0), place(DragAxis.Horizontal, LayoutDir.Rtl, false))
        assertEquals(listOf(0, 80), place(DragAxis.Vertical, LayoutDir.Rtl, true))
        state.dragTarget.value = AnchorValue("c")
        // A lookahead target with no anchor throws.
        assertThrows(MissingAnchorException::class.java) { place(DragAxis.Vertical, LayoutDir.Ltr, true) }
    }

    @Test
    fun slider() {
        val options = listOf("a", "b", "c", "d", "e")
        val chosen = mutableListOf<Any?>()
        val selected = IntCell(0)
        val onSelect = object : ValueFunction { override fun invoke(p1: Any?): Any? = chosen.add(p1) }
        // 7.6 lies past the last index and lands on "e"; 2.4 picks index 2, "c".
        assertEquals(true, SwitchLambda(options, onSelect, selected, 13.toByte()).invoke(7.6f))
        SwitchLambda(options, onSelect, selected, 13.toByte()).invoke(2.4f)
        assertEquals(listOf("e", "c"), chosen)
        // A 200 px tall slider gives each of the 5 options 40 px.
        SwitchLambda(options, IntCell(200), selected, 14.toByte()).invoke(PackedOffset(PackedOffset.pack(9f, 130f)))
        assertEquals(3, selected.intValue())
    }
}
