/*
 * State holders for the search screen and for a file resolver. SearchViewModel keeps the query and
 * page offset in SavedValues and bumps reloadCount on each submit, so a search restarts even when
 * the text is unchanged. ScopedTask debounces typing: it waits 300 ms and submits only if the
 * query is still the current one. The small handler classes each hold one MutableStateFlow that
 * the screen observes. ResolverState holds at most one active request, and its copy helper lets
 * Java callers change chosen fields by bit mask.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The page of results the search screen shows, from [offset]. */
class PageInfo(@JvmField val offset: Int)

/** An app as the search screen lists it and the webhook reports it. */
data class AppItem(val name: String, val packageName: String)

/** A read-only view of a saved state. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class ReadonlyState(@JvmField val source: MutableStateFlow<Any?>) : StateFlow<Any?> by source

/** The search screen: query, expansion and page offset live in the saved state. */
class SearchViewModel(@JvmField val savedState: SavedValues) : ViewModelBase() {
    @JvmField
    val queryHolder = ReadonlyState(savedState.getMutableStateFlow("query", ""))

    /**
     * Holds an Int in an Any? flow; submitQuery casts it to increment it.
     */
    @JvmField
    val reloadCount = MutableStateFlow<Any?>(0)

    @JvmField
    val selectedItem = MutableStateFlow<Any?>(null)

    /** Runs the search for [query] from its first page again, even when the text is unchanged. */
    fun submitQuery(query: String) {
        // The saved values change before the counter, so a collector reacting to reloadCount
        // already sees the new query and offset 0.
        savedState.set(query, "query")
        savedState.set(0, "pageStartOffset")
        reloadCount.value = reloadCount.value as Int + 1
    }
}

/** Variant 23: once typing has paused, submits the query if it is still the current one. */
class ScopedTask(val model: SearchViewModel, val query: String, completion: Continuation?, val variant: Byte) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        // If the query changes during the wait, the comparison below fails and this run does
        // nothing; typing "ab" then "abc" within 300 ms skips the submit for "ab".
        delay(300)
        if (model.queryHolder.value == query) model.submitQuery(query)
        return Unit
    }
}

data class Selection(val start: Int, val end: Int)

/** Keeps the latest selection. */
class SelectionHandler {
    @JvmField
    val selection = MutableStateFlow<Any?>(null)

    fun select(selection: Selection) {
        this.selection.value = selection
    }
}

/** Logs a failure and keeps it in [error] for the screen to show. */
class ErrorHandler {
    @JvmField
    val error = MutableStateFlow<Any?>(null)

    fun onError(error: Throwable) {
        Log.e("ErrorHandler", error.toString(), error)
        // Replaces any earlier error; nothing in this class clears it.
        this.error.value = error
    }
}

class SwitchState(checked: Boolean = false) {
    @JvmField
    val checked = MutableStateFlow<Any?>(checked)

    fun set(value: Boolean) {
        checked.value = value
    }
}

class CallbackHolder {
    @JvmField
    val listeners = ArrayList<ValueFunction>()
}

/** A request for the file resolver to handle, for the file [name]. */
data class ResolverRequest(val name: String)

/** The file resolver's state; a request waits in its slot until handled, and only one at a time. */
data class ResolverState(
    val text: String = "",
    val enabled: Boolean = false,
    val resolved: Any? = null,
    val error: Any? = null,
    val openRequest: ResolverRequest? = null,
    val saveRequest: ResolverRequest? = null,
) {
    /**
     * openRequest wins when both are set. Declared in the body, it is left out of equals, hashCode
     * and toString and is recomputed for every new instance.
     */
    @JvmField
    val activeRequest = openRequest ?: saveRequest

    companion object {
        /** Copies [state]: a set bit i of [mask] keeps field i, a clear one takes the argument. */
        @JvmStatic
        fun copy(
            state: ResolverState, text: String?, enabled: Boolean, resolved: Any?, error: Any?,
            openRequest: ResolverRequest?, saveRequest: ResolverRequest?, mask: Int,
        ) = ResolverState(
            if (mask and 1 != 0) state.text else text!!,
            if (mask and 2 != 0) state.enabled else enabled,
            if (mask and 4 != 0) state.resolved else resolved,
            if (mask and 8 != 0) state.error else error,
            if (mask and 16 != 0) state.openRequest else openRequest,
            if (mask and 32 != 0) state.saveRequest else saveRequest,
        )
    }
}

class FileResolver {
    /**
     * Starts at the default ResolverState: empty text, disabled, nothing resolved and no request.
     */
    @JvmField
    val state = MutableStateFlow<Any?>(ResolverState())
}
