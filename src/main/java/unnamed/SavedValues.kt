/*
 * Keeps a view model's values by key, mirrors observed keys into MutableStateFlows, and converts
 * the values to and from a Bundle for the activity's saved state. set writes the map and any
 * existing flow for that key, so get and the flow's collectors see the same value. A key's flow is
 * made on first request and starts from the stored value when the key exists, even if that value
 * is null.
 */
package unnamed

import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow

/** A view model's saved-state handle: values kept by key, read back when the screen is restored. */
class SavedValues(initial: Map<String, Any?> = emptyMap()) {
    /**
     * HashMap(initial) copies the caller's map, so later changes to that map do not reach here.
     */
    private val values = HashMap(initial)
    private val states = HashMap<String, MutableStateFlow<Any?>>()

    operator fun get(key: String): Any? = values[key]

    fun set(value: Any?, key: String) {
        values[key] = value
        // Only keys that already have a flow are pushed; a flow made later reads the map at that
        // point.
        states[key]?.value = value
    }

    /** The value under [key] (or [initial]) as a state that follows every set of the key. */
    fun getMutableStateFlow(key: String, initial: Any?): MutableStateFlow<Any?> =
        states.getOrPut(key) { MutableStateFlow<Any?>(if (key in values) values[key] else initial) }

    /** The values for the activity's saved state: each a String, Boolean, Int, ArrayList<String> or Bundle. */
    @Suppress("UNCHECKED_CAST")
    fun toBundle(): Bundle = Bundle().apply {
        // Values outside Boolean, Int, ArrayList and Bundle go through the String cast, so a Long
        // throws ClassCastException, while null is stored as a null string.
        for ((key, value) in values) when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is ArrayList<*> -> putStringArrayList(key, value as ArrayList<String>)
            is Bundle -> putBundle(key, value)
            else -> putString(key, value as String?)
        }
    }

    /**
     * A missing state or key gives empty values; each saved key is read back with the deprecated
     * untyped get.
     */
    companion object {
        /** The values that [toBundle] gave under [key] of the activity's saved state, or none. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun restore(state: Bundle?, key: String): SavedValues =
            SavedValues(state?.getBundle(key)?.let { saved -> saved.keySet().associateWith { saved.get(it) } }.orEmpty())
    }
}
