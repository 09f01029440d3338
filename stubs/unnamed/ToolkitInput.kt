// Stand-in for the UI toolkit's drag and drop, focus search and text field selection (not the library).
package unnamed

import android.graphics.RectF
import android.util.Log
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

class DragSession

class DropTarget

enum class TraversalAction { ContinueTraversal, SkipSubtreeAndContinueTraversal }

class DropTargetNode(@JvmField val acceptsDrops: Boolean, @JvmField val targetFactory: ValueFunction?) : AttachedNode() {
    @JvmField
    var activeTarget: DropTarget? = null
}

class DragAndDropManagerImpl {
    @JvmField
    val interestedNodes = LinkedHashSet<Any?>()
}

class ComposeOwner {
    val dragAndDropManager = DragAndDropManagerImpl()
}

class FocusNode

class FocusManagerImpl(@JvmField val root: FocusNode)

object FocusDiagnostics {
    @JvmStatic
    fun report(message: String) {
        Log.w("Focus", message)
    }
}

/** A packed text range: start in the high 32 bits, end in the low 32 bits. */
object TextRanges {
    @JvmStatic
    fun range(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)

    @JvmStatic
    fun collapsedAt(holder: LayoutHolder, offset: Int): Long = range(offset, offset)
}

object RangeChecks {
    @JvmStatic
    fun sameRange(first: Long, second: Long) = first == second
}

object RectMath {
    @JvmStatic
    fun center(rect: RectF): Long = packOffset(rect.centerX(), rect.centerY())
}

class TextValue(@JvmField val text: String, @JvmField val selection: Long)

class TextInput(var current: TextValue) {
    fun value() = current
}

/** A single-line layout of fixed-width characters. */
class LayoutResult(val text: String, val charWidth: Float, val lineHeight: Float) {
    /**
     * The y coordinate is ignored here, whereas Compose's TextLayoutResult.getOffsetForPosition
     * first picks the line under y.
     */
    fun offsetAt(position: Long): Int = (offsetX(position) / charWidth).roundToInt().coerceIn(0, text.length)

    fun cursorRect(offset: Int) = RectF(offset * charWidth, 0f, offset * charWidth, lineHeight)
}

class CaretLayout(val layout: LayoutResult, val offset: Int) {
    fun cursorRect() = layout.cursorRect(offset)
}

class LayoutHolder(var result: LayoutResult?) {
    fun layoutResult() = result

    fun offsetAt(position: Long) = result!!.offsetAt(position)
}

class Coordinates(val origin: Long) {
    fun localToRoot(local: Long) = packOffset(offsetX(local) + offsetX(origin), offsetY(local) + offsetY(origin))
}

enum class HandleKind { Cursor }

enum class HandleState { None, Selection }

class InputRequester {
    var requests = 0

    fun request() {
        requests++
    }
}

class PointerChange(@JvmField val position: Long) {
    var consumed = false

    fun consume() {
        consumed = true
    }
}

class SelectionManager(
    @JvmField val layoutHolder: LayoutHolder,
    @JvmField val textInput: TextInput,
    @JvmField val editable: Boolean,
    @JvmField val interactive: Boolean,
    private val coordinates: Coordinates?,
) {
    @JvmField
    val dragPosition = MutableStateFlow<Any?>(null)
    var cursorHandleVisible = false
    var toolbarVisible = false
    var handleState = HandleState.Selection
    var draggingHandle: HandleKind? = null
    var handlePosition = 0L

    fun coordinates() = coordinates

    /** The layout with the caret at the selection's end. */
    fun currentLayout() = CaretLayout(layoutHolder.result!!, textInput.current.selection.toInt())

    fun updateHandle(kind: HandleKind, position: Long) {
        draggingHandle = kind
        handlePosition = position
    }

    fun setSelection(range: Long) {
        textInput.current = TextValue(textInput.current.text, range)
    }
}

/** Drags the selection's end to the pointer. */
class TextDragObserver(@JvmField val manager: SelectionManager) {
    @JvmField
    var selectionUnchanged = true

    fun updateSelection(position: Long, adjustment: SharedHelpers, layout: LayoutResult, isStartHandle: Boolean): Long {
        val range = TextRanges.range((manager.textInput.current.selection shr 32).toInt(), layout.offsetAt(position))
        manager.setSelection(range)
        return range
    }
}
