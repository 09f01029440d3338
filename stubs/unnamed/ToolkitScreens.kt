// Stand-in for the UI toolkit's navigation items, semantics, lazy lists, context menu, link opening and layers (not the library).
package unnamed

import android.app.Activity
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.textclassifier.TextClassification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class TriggerEvent(val page: Int)

/** A pager: scrolling moves one page a frame toward the target. */
class PageController(var currentPage: Int = 0) {
    /**
     * Each frame moves exactly one page with no animation spec, and the target is not clamped,
     * unlike Compose's PagerState.animateScrollToPage, which coerces the page into the pager's
     * range.
     */
    suspend fun animateScrollToPage(page: Int) {
        while (currentPage != page) {
            yield()
            currentPage += if (page > currentPage) 1 else -1
        }
    }
}

/** Click handlers: 7 pages the pager on, 13 navigates to an entry's screen, 16 runs a menu item and closes the menu. */
class CallbackLambda(val first: Any?, val second: Any?, val variant: Byte) : () -> Any? {
    override fun invoke(): Any? = when (variant.toInt()) {
        7 -> {
            val controller = second as PageController
            (first as CoroutineScope).launch { controller.animateScrollToPage(controller.currentPage + 1) }
            true
        }
        13 -> (second as ScreenNavigator).navigate((first as ScreenEntry).screen)
        else -> {
            (first as CustomMenuItem).onClick()
            (second as MenuState).close()
        }
    }
}

class PropertyRef(val name: String)

class NamedAction(val label: String, val action: () -> Any?)

class SemanticsReceiver {
    val values = HashMap<PropertyRef, Any?>()

    fun set(key: PropertyRef, value: Any?) {
        values[key] = value
    }
}

object ActionKeys {
    @JvmField
    val onActivate = PropertyRef("OnClick")
}

object SemanticsProps {
    /** Content description, then state description. */
    @JvmField
    val properties = arrayOf(PropertyRef("ContentDescription"), PropertyRef("StateDescription"))

    @JvmStatic
    fun applyLabel(receiver: SemanticsReceiver, label: String) = receiver.set(properties[0], label)

    @JvmStatic
    fun applySecondaryLabel(receiver: SemanticsReceiver, label: String) = receiver.set(properties[1], label)
}

class SelectionInfo(val selected: Boolean)

object SelectionChecks {
    @JvmStatic
    fun isSelected(info: SelectionInfo) = info.selected
}

interface ScreenKey

class ScreenEntry(@JvmField val screen: ScreenKey, val icon: Int, val label: String)

class ScreenNavigator {
    val backStack = ArrayList<ScreenKey>()

    fun navigate(screen: ScreenKey) {
        backStack.add(screen)
    }
}

enum class ItemStyle { STANDARD }

class NavItem(val selected: Boolean, val onClick: () -> Any?, val icon: ComposableBlock, val style: ItemStyle, val label: ComposableBlock)

class ItemRegistry {
    @JvmField
    val entries = Items()

    class Items : ArrayList<NavItem>() {
        fun append(item: NavItem) = add(item)
    }
}

/** An entry's icon (0) or label (1). */
class EntryLambda(val entry: ScreenEntry, val variant: Byte) : () -> Any? {
    override fun invoke(): Any? = if (variant.toInt() == 0) entry.icon else entry.label
}

/** A composable body; invoking it renders its lambda (with the item index for list rows). */
class ComposableBlock(key: Int, tracked: Boolean, val lambda: Function<*>) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(vararg args: Any?): Any? =
        if (args.isEmpty()) (lambda as () -> Any?)() else (lambda as (Any?) -> Any?)(args[0])
}

class MenuSpec(@JvmField val items: List<MenuItemSpec>)

class MenuState {
    var open = true

    fun close() {
        open = false
    }
}

interface MenuItemSpec

class CustomMenuItem(val label: String, @JvmField val iconRes: Int, val onClick: () -> Unit) : MenuItemSpec

class ClassifiedMenuItem(
    @JvmField val classification: TextClassification,
    @JvmField val actionIndex: Int,
    @JvmField val icon: Drawable?,
) : MenuItemSpec

class MenuDivider : MenuItemSpec

object MenuEntries {
    @JvmField
    val DIVIDER = Any()
}

class MenuBuilder {
    @JvmField
    val entries = ArrayList<Any?>()

    class Entry(val label: () -> Any?, val icon: ComposableBlock?, val onClick: Any)

    companion object {
        @JvmStatic
        fun addEntry(builder: MenuBuilder, label: LabelLambda, icon: ComposableBlock?, onClick: Any, mask: Int) {
            builder.entries.add(Entry(label, icon, onClick))
        }
    }
}

/** A menu label: 9 a custom item's, 28 a classification's, 29 a remote action's title. */
class LabelLambda(val source: Any, val variant: Byte) : () -> Any? {
    @Suppress("DEPRECATION")
    override fun invoke(): Any? = when (variant.toInt()) {
        9 -> (source as CustomMenuItem).label
        28 -> (source as TextClassification).label
        else -> (source as RemoteAction).title
    }
}

class IconLambda(val item: CustomMenuItem, variant: Byte) : () -> Any? {
    override fun invoke(): Any? = item.iconRes
}

class DrawableLambda(val drawable: Drawable, variant: Byte) : () -> Any? {
    override fun invoke(): Any? = drawable
}

/** Starts the classification's own intent. */
class BoundAction(val context: Context, val classification: TextClassification, variant: Byte) {
    @Suppress("DEPRECATION")
    fun run() {
        classification.intent?.let { context.startActivity(it) }
    }
}

class RemoteActionLambda(val action: RemoteAction, variant: Byte) : () -> Any? {
    override fun invoke(): Any? = action.actionIntent.send()
}

class LinkOpener {
    fun open(activity: Activity, link: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

class LinkScreenModel {
    @JvmField
    val opener = LinkOpener()
}

fun interface ContentLambda {
    operator fun invoke(): Any?
}

class TitleLambda(val title: String, variant: Byte) : () -> Any? {
    override fun invoke(): Any? = title
}

/** The default content type of a row: none. */
class KeyLambda(variant: Byte) : (Any?) -> Any? {
    override fun invoke(row: Any?): Any? = null
}

class KeyedLambda(val key: KeyLambda, val rows: List<*>, variant: Byte) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(rows[index as Int])
}

class RowLambda(val rows: List<*>, variant: Byte) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = rows[index as Int]
}

class FooterLambda(val footer: ContentLambda, variant: Byte) : () -> Any? {
    override fun invoke(): Any? = footer()
}

object ListSlots {
    @JvmField
    val HEADER = Any()

    @JvmField
    val EMPTY = Any()
}

/** A lazy list's content, rendered in order. */
class ListBuilder {
    val slots = ArrayList<Any?>()

    /**
     * Every row's content is invoked at once, and key and contentType are ignored, whereas
     * Compose's LazyListScope.items composes rows only as they come into view and uses key to keep
     * item state.
     */
    fun items(count: Int, key: ValueFunction?, contentType: (Any?) -> Any?, content: ComposableBlock) {
        for (index in 0 until count) slots.add(content(index))
    }

    companion object {
        @JvmStatic
        fun item(builder: ListBuilder, content: Any?) {
            builder.slots.add(if (content is ComposableBlock) content() else content)
        }
    }
}

class PixelDensity(val density: Float) {
    fun toPx(dp: Float) = dp * density
}

class DpValue(@JvmField val amount: Float)

class LayerShape

class LayerScope {
    var translationY = 0f
    var shape: LayerShape? = null
    var clip = true
}
