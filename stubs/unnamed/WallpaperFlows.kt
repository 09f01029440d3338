// Stand-in for the UI toolkit's interaction lists and snapshot-state flows (a plain replacement, not the library).
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

fun interface FlowProvider {
    fun flow(): Flow<Any?>
}

/** An interaction of one of four kinds; an end names the start it ends. */
class Interaction(val kind: Int, val start: Interaction?)

/** Keeps the running interactions of each kind in its list, and tells its holder whether any runs. */
class ListCollector(
    list: ArrayList<Any?>?,
    list1: ArrayList<Any?>?,
    list2: ArrayList<Any?>?,
    list3: ArrayList<Any?>?,
    holder: StateFlow<Any?>?,
    holder1: StateFlow<Any?>?,
    holder2: StateFlow<Any?>?,
    holder3: StateFlow<Any?>?
) : FlowCollector<Any?> {
    val lists = arrayOf(list, list1, list2, list3)
    val holders = arrayOf(holder, holder1, holder2, holder3)

    override suspend fun emit(value: Any?) {
        val interaction = value as Interaction
        val list = lists[interaction.kind] ?: return
        if (interaction.start == null) list.add(interaction) else list.remove(interaction.start)
        (holders[interaction.kind] as MutableStateFlow<Any?>).value = list.isNotEmpty()
    }
}

/** A state whose every write is seen by its readers. */
class ObservedState(initial: Any?) {
    val version = MutableStateFlow(0L)
    var value: Any? = initial
        set(value) {
            field = value
            // Every write counts, an equal one too, unlike the toolkit's structurally compared
            // state.
            version.value++
        }
}

class StateReader(val state: ObservedState, mask: Int) : () -> Any? {
    override fun invoke(): Any? = state.value
}

/**
 * Equal values may be emitted again, unlike the toolkit's snapshotFlow, which skips a value equal
 * to the last.
 */
object FlowBuilders {
    /** Emits the reader's value now and after each write to its state. */
    fun fromProducer(reader: StateReader): Flow<Any?> = reader.state.version.map { reader() }
}

class ValueTarget(var value: Any?)


fun interface ValueAction {
    suspend fun run(target: ValueTarget, value: Any?, holder: StateFlow<Any?>?)
}

/** Hands each value to the action on the target, launched in the scope. */
class ValueCollector(
    val target: ValueTarget,
    val scope: CoroutineScope,
    val action: ValueAction,
    val holder: StateFlow<Any?>?,
    mask: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        scope.launch { action.run(target, value, holder) }
    }
}
