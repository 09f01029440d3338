// Stand-in for the UI toolkit's drag/scroll logic and velocity tracking (a plain replacement, not the library).
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** An offset packed as x in the high 32 bits and y in the low 32 bits. */
fun packOffset(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

fun offsetX(offset: Long) = Float.fromBits((offset shr 32).toInt())

fun offsetY(offset: Long) = Float.fromBits((offset and 0xffffffffL).toInt())

class DragEvent(val delta: Long, val uptime: Long, val isStop: Boolean) {
    /** One event for both: the deltas summed, the later one's time and stop. */
    fun merge(other: DragEvent) =
        DragEvent(packOffset(offsetX(delta) + offsetX(other.delta), offsetY(delta) + offsetY(other.delta)), other.uptime, other.isStop)
}

/** Scrolls along one axis, reversed or not, and sums what was applied. */
class AxisLogic(val vertical: Boolean, val reverse: Boolean) {
    var applied = 0f

    fun reverseIfNeeded(offset: Long): Long = if (reverse) packOffset(-offsetX(offset), -offsetY(offset)) else offset

    fun toAxisValue(offset: Long): Float = if (vertical) offsetY(offset) else offsetX(offset)

    fun toOffset(value: Float): Long = if (vertical) packOffset(0f, value) else packOffset(value, 0f)

    fun alignToAxis(offset: Long): Long = toOffset(toAxisValue(offset))

    fun applyOffset(offset: Long) {
        applied += toAxisValue(offset)
    }
}

fun interface ScrollScope {
    /** Scrolls by the offset and gives back what was consumed. */
    fun scrollBy(source: Int, offset: Long): Long
}

class AxisVelocityTracker {
    val points = ArrayList<Pair<Long, Float>>()

    /**
     * Every point is kept in a growing list and no velocity is computed, unlike the toolkit's
     * one-axis velocity tracker, which keeps only a short ring of recent samples to fit a velocity
     * from.
     */
    fun addDataPoint(value: Float, time: Long) {
        points.add(time to value)
    }
}

class DragController(val axisLogic: AxisLogic) {
    val events = Channel<Any?>(Channel.UNLIMITED)
    val velocityTracker = VelocityTracker()

    class VelocityTracker {
        val xTracker = AxisVelocityTracker()
        val yTracker = AxisVelocityTracker()
    }

    companion object {
        /** The next queued event, without waiting. */
        fun pollEvent(events: Channel<Any?>): DragEvent? = events.tryReceive().getOrNull() as DragEvent?
    }
}

/** Waits for the next event on the channel. */
class ChannelReceiveBlock(mask: Int, completion: Continuation?, val channel: ReceiveChannel<Any?>) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? = channel.receive()
}
