// Stand-in for the UI toolkit's layout nodes, state cells and anchored-drag state (a plain replacement, not the library).
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class LayoutDir { Ltr, Rtl }

class LayoutNode(@JvmField val layoutDirection: LayoutDir, val owner: Any?)

/** A modifier node; layoutNode is set while it is attached. */
open class AttachedNode {
    var layoutNode: LayoutNode? = null
}

object NodeAccess {
    @JvmStatic
    fun requireLayoutNode(node: AttachedNode): LayoutNode =
        node.layoutNode ?: throw IllegalStateException("Cannot obtain the layout node: the node is not attached")

    @JvmStatic
    fun requireOwner(node: AttachedNode): Any? =
        requireLayoutNode(node).owner ?: throw IllegalStateException("The layout node is not attached to an owner")
}

interface LookaheadAware {
    val isLookingAhead: Boolean
}

class LookaheadNode(override var isLookingAhead: Boolean) : LookaheadAware

/** A measured child; place records where it went. */
class ChildPlaceable {
    var x = 0
    var y = 0
}

class PlacementContext {
    @JvmField var placingFlag = false

    companion object {
        @JvmStatic
        fun place(context: PlacementContext, child: ChildPlaceable, x: Int, y: Int) {
            child.x = x
            child.y = y
        }
    }
}

class DerivedCell(val compute: () -> Any?) {
    /**
     * The value is recomputed on every read, whereas the toolkit's derivedStateOf caches its
     * result until a state it read changes.
     */
    val value: Any? get() = compute()
}

/**
 * These cells are plain fields, so writes are neither observed nor isolated in snapshots, unlike
 * the toolkit's mutable float and int states.
 */
class FloatCell(var value: Float) {
    fun floatValue() = value
}

class IntCell(private var value: Int) {
    fun intValue() = value
    fun setIntValue(value: Int) {
        this.value = value
    }
}

data class AnchorValue(val name: String)

class AnchorMap(val positions: Map<Any?, Float>) {
    fun positionOf(value: Any?): Float = positions[value] ?: Float.NaN
    override fun toString() = positions.toString()
}

class MissingAnchorException(lookingAhead: Boolean, label: Any?, anchors: AnchorMap?, target: Any?) :
    IllegalStateException("The target value $target of $label has no position in the anchors $anchors (lookahead: $lookingAhead)")

/** Anchored-drag state: the offset, the settled value and the value a drag or animation heads for. */
class AnchoredState(initial: AnchorValue, var anchors: AnchorMap?) {
    @JvmField val offset = FloatCell(anchors?.positionOf(initial) ?: Float.NaN)
    @JvmField val currentValue = MutableStateFlow<Any?>(initial)
    val dragTarget = MutableStateFlow<Any?>(null)
    @JvmField val targetValue = DerivedCell { dragTarget.value ?: currentValue.value }
    @JvmField val dragMutex = Mutex()

    fun anchors(): AnchorMap? = anchors

    /** Moves offset to target in a tween under the drag mutex, then settles on value. */
    fun animateTo(target: Float, value: Any?, continuation: Continuation): Any? = suspend {
        dragMutex.withLock {
            dragTarget.value = value
            Animations.tween(AnimatedFloatState(offset.value), target, AnimationSpecs.tween(100, 0, Easings.DEFAULT)) {
                offset.value = (it as AnimationScope).valueState.value as Float
            }
            currentValue.value = value
            dragTarget.value = null
        }
        Unit
    }.startCoroutineUninterceptedOrReturn(continuation)
}

/** Run under the drag mutex: the state settles on value, and the target follows it. */
class AnchorUpdateAction(val state: AnchoredState, val value: AnchorValue, val anchors: AnchorMap, completion: Continuation?,
                         variant: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        state.currentValue.value = value
        state.dragTarget.value = null
        return Unit
    }
}

object MutexSupport {
    fun mutate(mutex: Mutex, block: (Any?, Any?) -> Any?, continuation: Continuation): Any? =
        suspend { mutex.withLock { block.call(null) } }.startCoroutineUninterceptedOrReturn(continuation)
}

class AnchoredDragNode(@JvmField val state: AnchoredState, @JvmField val axis: DragAxis, @JvmField val label: Any?) : AttachedNode()
