// Stand-in for the UI toolkit's interaction, input-routing and tap nodes that AppEventHandler kinds 0, 18 and 23 drive.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** An open-addressed set in the toolkit's layout: a control byte per slot (0x80 empty, 0xFE deleted, below 128 used), 0xFF after the last. */
class ItemSet {
    @JvmField
    var elements = arrayOfNulls<Any>(7)

    @JvmField
    var metadata = LongArray(0)

    init {
        clear()
    }

    private fun control(i: Int) = (metadata[i shr 3] ushr ((i and 7) shl 3)).toInt() and 0xFF

    private fun setControl(i: Int, value: Int) {
        val shift = (i and 7) shl 3
        metadata[i shr 3] = metadata[i shr 3] and (0xFFL shl shift).inv() or (value.toLong() shl shift)
    }

    fun add(item: Any) {
        if (item in elements) return
        // This stub rehashes only once every slot holds an item, whereas androidx.collection's
        // MutableScatterSet grows earlier, when its load reaches about seven eighths of capacity.
        if (elements.none { it == null }) {
            val old = elements.filterNotNull()
            elements = arrayOfNulls(elements.size * 2 + 1)
            clear()
            old.forEach(::add)
        }
        var i = (item.hashCode() and Int.MAX_VALUE) % elements.size
        while (control(i) < 128) i = (i + 1) % elements.size
        elements[i] = item
        setControl(i, item.hashCode() and 0x7F)
    }

    fun remove(item: Any) {
        val i = elements.indexOf(item)
        if (i >= 0) {
            elements[i] = null
            setControl(i, 0xFE)
        }
    }

    fun clear() {
        elements.fill(null)
        metadata = LongArray((elements.size + 15) / 8) { -9187201950435737472L }
        setControl(elements.size, 0xFF)
    }
}

class PressRecord(val position: Long)

/** Tells the interaction source that [press] ended without a click. */
class PressCancel(val press: PressRecord)

class InteractionNode(private val scope: CoroutineScope, @JvmField var interactionSource: MutableSharedFlow<Any?>?) {
    @JvmField
    val activeInteractions = ItemSet()

    @JvmField
    var currentInteraction: PressRecord? = null

    var activations = 0

    fun onActivated() {
        activations++
    }

    fun scope() = scope
}

/** Variants 0 (a press still held) and 1 (the current press): the press is cancelled on the node's source. */
class InteractionTask(val node: InteractionNode, val record: PressRecord, completion: Continuation?, val variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? = node.interactionSource?.emit(PressCancel(record))
}

class InputEvent(@JvmField val code: Int)

fun interface InputHandler {
    fun onInput(event: InputEvent): Boolean
}

/** Offers an event to the owner's handlers in order, until [visit] reports that one took it. */
class EventRouter {
    fun route(event: InputEvent, owner: Any?, visit: ValueFunction) {
        for (handler in owner as Iterable<*>) if (visit(handler) == true) return
    }
}

/** Variant 7: offers [event] to one handler and sets [flag] when the handler took it. */
class FlagCallback(val flag: BooleanRef, val event: InputEvent, val variant: Byte) : ValueFunction {
    override fun invoke(arg: Any?): Any? = (arg as InputHandler).onInput(event).also { if (it) flag.element = true }
}

/** Routes input for [owner] (its handlers), keeps registered handlers and its event [channel]; counts redraw requests. */
class EventDispatcher(
    @JvmField val router: EventRouter = EventRouter(),
    @JvmField val owner: Any? = null,
    @JvmField val channel: Any? = null,
) {
    @JvmField
    val handlers = ArrayList<Any?>()

    var invalidations = 0

    fun invalidate() {
        invalidations++
    }

    companion object {
        @JvmStatic
        fun register(dispatcher: EventDispatcher, handler: Any?) {
            dispatcher.handlers.add(handler)
        }
    }
}

class LocalKey(val name: String)

object LocalKeys {
    @JvmField
    val TAP_HANDLER = LocalKey("TapHandler")
}

object NodeLocals {
    /** The value the node's scope provides for [key], or null. */
    @JvmStatic
    fun current(node: TapNode, key: LocalKey): Any? = node.locals[key]
}

interface TapHandler {
    suspend fun onTap(offset: Long, action: TapAction)
}

/** Performs the node's own tap at [offset]. */
class TapAction(val node: TapNode, val offset: Long) : () -> Unit {
    override fun invoke() = node.onTap(offset)
}

class TapNode(private val scope: CoroutineScope, @JvmField val locals: Map<LocalKey, Any?>, val onTap: (Long) -> Unit) {
    fun scope() = scope
}

/** Hands the tap to the handler in scope, with the node's own action. */
class TapTask(val node: TapNode, val offset: Long, val handler: TapHandler, val action: TapAction, completion: Continuation?) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? = handler.onTap(offset, action)
}
