/*
 * Maps a touch at y to an option index by bands of equal height; with height 300 and three
 * options, y 150 gives 1.5, which becomes 1, and y outside the slider is clamped to the first or
 * last option.
 */
package unnamed

object SliderMath {
    /**
     * A touch at y on a vertical slider of options selects the option under it: the slider's
     * height is split into equal bands, one per option, top to bottom.
     */
    @JvmStatic
    fun onVerticalPosition(options: List<*>, height: IntCell, selectedIndex: IntCell, y: Float) {
        if (options.isEmpty()) return
        selectedIndex.setIntValue((y / height.intValue() * options.size).toInt().coerceIn(0, options.lastIndex))
    }
}
