package unnamed

/** A view model's saved-state handle: values kept by key, read back when the screen is restored. */
class SavedValues(initial: Map<String, Any?> = emptyMap()) {
    private val values = HashMap(initial)
    private val states = HashMap<String, StateCell>()

    operator fun get(key: String): Any? = values[key]

    fun set(value: Any?, key: String) {
        values[key] = value
        states[key]?.update(null, value)
    }

    /** The value under [key] (or [initial]) as a state that follows every set of the key. */
    fun getMutableStateFlow(key: String, initial: Any?): StateCell =
        states.getOrPut(key) { StateCell(if (key in values) values[key] else initial) }
}
