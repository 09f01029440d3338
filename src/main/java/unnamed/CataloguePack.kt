/*
 * Holds the in-memory shape of a parsed icon pack and turns it into the catalogue's row types. A
 * pack is made of groups of entries, component mappings and mask settings. IconEntry and IconGroup
 * become icon and category rows, and ComponentMapping becomes an app filter row. IdResolver maps
 * drawable names to resource ids.
 */
package unnamed

data class IconEntry(
    val drawable: String,
    val name: String,
    val category: String,
    val id: Int,
    val packageName: String,
    val order: Int,
) {
    /**
     * The row's category is the group's title, not the entry's own category field, and packageName
     * is not stored.
     */
    fun toIconRow(group: IconGroup) = RawIconEntry(drawable, name, group.title, id, order)
}

class IconGroup(val title: String, val icons: ArrayList<IconEntry>, val sortIndex: Int) {
    fun toCategoryRow() = CategoryEntity(title, sortIndex)
}

/** An app filter item (component to drawable), or a dynamic calendar (component to drawable prefix). */
class ComponentMapping(val component: String, val drawable: String) {
    fun toComponentRow() = AppFilterEntity(component, drawable)
}

/**
 * By default there are no back, mask or upon layers and the scale is 1.0.
 */
class MaskConfig(
    val backImages: List<String> = emptyList(),
    val maskImages: List<String> = emptyList(),
    val uponImages: List<String> = emptyList(),
    val scale: Double = 1.0,
)

class IconPackData(
    val components: ArrayList<ComponentMapping>,
    val calendars: List<ComponentMapping>,
    val maskConfig: MaskConfig,
)

class IconPackResult(val groups: ArrayList<IconGroup>, val data: IconPackData, val total: Int) {
    /**
     * Returns the data's own list rather than a copy, so changes made through one show in the
     * other.
     */
    val components get() = data.components
}

data class IconPackStats(
    val iconCount: Int = 0,
    val categoryCount: Int = 0,
    val coveredComponentCount: Int = 0,
    val dynamicCalendarCount: Int = 0,
    val maskBackCount: Int = 0,
    val maskLayerCount: Int = 0,
    val uponLayerCount: Int = 0,
    val maskScale: Double = 1.0,
)

/** Drawable name to its R.drawable id through AppEventHandler kind 17 (resolveDrawable); 0 when unknown. */
class IdResolver {
    val lookup = AppEventHandler(
        1, null, AppEventHandler::class.java, "resolveDrawable", "resolveDrawable(Ljava/lang/String;)Ljava/lang/Integer;", 0, 17,
    )

    /**
     * The result is cast to Int, so the handler has to return a boxed integer for every name.
     */
    fun iconForAppName(name: String): Int = lookup.invoke(name) as Int
}
