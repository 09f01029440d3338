/*
 * Hands leftover nested-scroll delta and fling velocity to scrollLogic while enabled. Leftover
 * offset is dispatched raw, with direction reversed going in and coming out, only when no scroll
 * is in progress. After a fling, a fling animation runs unless one is active, and the method
 * reports available minus the velocity it returned.
 */
package unnamed

class NestedFlingHandler(
    val scrollLogic: ScrollLogic,
    var enabled: Boolean,
) : NestedScrollConnection {
    override fun onPostScroll(consumed: Long, available: Long, source: Int): Long {
        if (!enabled) return 0L
        if (!scrollLogic.scrollableState.isScrollInProgress) { val delta = scrollLogic.toFloat(available); val reversed = scrollLogic.reverseIfNeeded(delta); val consumedDelta = scrollLogic.scrollableState.dispatchRawDelta(reversed); val restored = scrollLogic.reverseIfNeeded(consumedDelta); return scrollLogic.toOffset(restored) }
        return 0L
    }
    override suspend fun onPostFling(consumed: Long, available: Long): Velocity {
        if (!enabled) return Velocity(0L)
        var flingVelocity = 0L
        if (!scrollLogic.isFlinging) flingVelocity = scrollLogic.doFlingAnimation(available).packedValue
        return Velocity(Velocity.minus(available, flingVelocity))
    }
}
