/*
 * Checks SwitchLambda branch by branch under Robolectric, using a real application and an Activity
 * that has been set up. Each test builds the branch's three captured values, calls run with a
 * branch number and one argument, and then checks the plain receivers the branch wrote to. A few
 * tests build SwitchLambda directly because they call it more than once or need its four-value
 * constructor. The dial intent and its TextClassification builder are shared by several tests.
 * started() reads what the application was asked to start, so tests that open links or dial check
 * it after the calls.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.view.textclassifier.TextClassification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.LifecycleEvent.*

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION", "UNCHECKED_CAST")
class ToolkitHandlersTest {
    val app = RuntimeEnvironment.getApplication()
    // JUnit makes a new test instance for every test, so each test gets a freshly created, started
    // and resumed Activity.
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:1"))
    // It is left unbuilt so that menuEntries can add a RemoteAction before build(), while
    // textHandlers builds it with the dial intent alone.
    val dialing = TextClassification.Builder().setText("1").setLabel("Dial").setIntent(dial)

    fun fn(body: (Any?) -> Any?) = object : ValueFunction {
        override fun invoke(p1: Any?) = body(p1)
    }

    // Robolectric's nextStartedActivity removes the intent it returns, so each call sees the next
    // start in order and gets null once none is left.
    fun started() = shadowOf(app).nextStartedActivity?.data

    fun run(branch: Int, first: Any?, second: Any?, third: Any?, arg: Any?) = SwitchLambda(first, second, third, branch.toByte())(arg)

    object Home : ScreenKey

    data class Detail(val id: Int) : ScreenKey

    @Test
    fun navItems() {
        val navigator = ScreenNavigator()
        val items = ItemRegistry().also { run(4, listOf(ScreenEntry(Home, 1, "Home"), ScreenEntry(Detail(1), 2, "Detail")), Detail(2), navigator, it) }.entries
        // Branch 4 marks the Detail entry as selected even though its key Detail(1) does not equal
        // the current Detail(2), and Home is not selected; icon() and label() return the
        // ScreenEntry's 1 and "Detail".
        assertEquals(listOf(false, true, 1, "Detail"), items.map { it.selected } + items[0].icon() + items[1].label())
        items[1].onClick()
        // A click pushes the entry's own key, Detail(1), not the current key.
        assertEquals(listOf(Detail(1)), navigator.backStack)
    }

    @Test
    fun semantics() {
        val controller = PageController(2)
        val receiver = SemanticsReceiver()
        // runBlocking returns only after every coroutine started in its scope has finished, so the
        // page checked after the block includes anything the action launched.
        runBlocking {
            run(2, "Next", this, controller, receiver)
            // Branch 2 stores a NamedAction under onActivate with the first captured value as its
            // label, and invoking the action returns true.
            val action = receiver.values[ActionKeys.onActivate] as NamedAction
            assertEquals("Next" to true, action.label to action.action())
        }
        assertEquals(3, controller.currentPage)
        for (selected in listOf(true, false)) {
            // Branch 23 sets the second property to "On" only while selected; when it is off, the
            // property is absent and reads as null.
            val values = SemanticsReceiver().also { run(23, "Song", SelectionInfo(selected), "On", it) }.values
            assertEquals(listOf("Song", if (selected) "On" else null), SemanticsProps.properties.map { values[it] })
        }
    }

    @Test
    fun listSlots() {
        fun build(title: String, rows: List<String>) = ListBuilder().also { run(12, title, rows, ContentLambda { "end" }, it) }.slots
        assertEquals(listOf(ListSlots.HEADER, "T", "a", "b", "end"), build("T", listOf("a", "b")))
        // With a blank title the title slot is left out, and with no rows the EMPTY marker takes
        // the place of the rows between the HEADER and the trailing slot.
        assertEquals(listOf(ListSlots.HEADER, ListSlots.EMPTY, "end"), build(" ", emptyList()))
    }

    @Test
    fun menuEntries() {
        // Android 12 and later reject a PendingIntent that has no mutability flag.
        val call = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val classified = dialing.addAction(RemoteAction(Icon.createWithResource(app, 1), "Call", "Call", call)).build()
        val drawable = ColorDrawable()
        val state = MenuState()
        val spec = MenuSpec(listOf(CustomMenuItem("Copy", 0) { state.open = true }, CustomMenuItem("Cut", 7) {},
            ClassifiedMenuItem(classified, -1, drawable), ClassifiedMenuItem(classified, 0, null), MenuDivider()))
        val all = MenuBuilder().also { run(7, spec, activity, state, it) }.entries
        val entries = all.filterIsInstance<MenuBuilder.Entry>()
        // Index -1 shows the classification's own intent (Dial) and index 0 shows its first
        // RemoteAction (Call). Custom icon 0 comes out as null while 7 stays 7. The divider is a
        // DIVIDER marker, not an Entry, which is why it is read as all[4].
        assertEquals(listOf("Copy", "Cut", "Dial", "Call", null, 7, drawable, null, MenuEntries.DIVIDER),
            entries.map { "${it.label()}" } + entries.map { it.icon?.invoke() } + all[4])
        (entries[0].onClick as () -> Any?)()
        (entries[2].onClick as BoundAction).run()
        // Running the Dial BoundAction started the dial intent. state.open is expected to be
        // false, even though Copy's own lambda sets it to true.
        assertEquals(dial.data to false, started() to state.open)
        // With no activity, the same spec gives three entries instead of five.
        assertEquals(3, MenuBuilder().also { run(7, spec, null, state, it) }.entries.size)
    }

    @Test
    fun linkAndLayer() {
        val model = LinkScreenModel()
        // Branch 11 starts nothing when the flag is false, nor when the application context is
        // given in place of an Activity.
        run(11, activity, MutableStateFlow<Any?>(false), model, "https://a.test")
        run(11, app, MutableStateFlow<Any?>(true), model, "https://a.test")
        // This call also empties the start queue, so the next check sees only the third call.
        assertNull(started())
        run(11, activity, MutableStateFlow<Any?>(true), model, "https://a.test/x")
        assertEquals(Uri.parse("https://a.test/x"), started())
        val shape = LayerShape()
        // With density 2 and 8 dp, branch 17 sets translationY to 8 × 2 = 16 px, passes the shape
        // through unchanged and leaves clip false.
        val layer = LayerScope().also { run(17, PixelDensity(2f), shape, MutableStateFlow<Any?>(DpValue(8f)), it) }
        assertEquals(listOf(16f, shape, false), listOf(layer.translationY, layer.shape, layer.clip))
    }

    @Test
    fun dropTraversal() {
        val (owner, session, any) = Triple(ComposeOwner(), DragSession(), BooleanRef())
        val visit = SwitchLambda(session, DropTargetNode(false, null).apply { layoutNode = LayoutNode(LayoutDir.Ltr, owner) }, any, 8)
        val taker = DropTargetNode(true, fn { if (it === session) DropTarget() else null })
        // A node built with false is skipped together with its subtree, even though its callback
        // would return a target.
        assertEquals(TraversalAction.SkipSubtreeAndContinueTraversal, visit(DropTargetNode(false, fn { DropTarget() })))
        assertEquals(TraversalAction.ContinueTraversal, visit(DropTargetNode(true, fn { null })))
        assertFalse(any.element)
        visit(taker)
        visit(DropTargetNode(true, null))
        // taker's callback returns a target only for this session, and that target becomes its
        // activeTarget; only taker is registered with the owner's manager.
        assertTrue(any.element && taker.activeTarget != null)
        assertEquals(setOf(taker), owner.dragAndDropManager.interestedNodes)
        // Visiting a node that already holds an active target throws.
        assertThrows(IllegalStateException::class.java) { visit(taker) }
    }

    @Test
    fun focusSearch() {
        val (start, root, other) = List(3) { FocusNode() }
        val found = ArrayList<Any?>()
        val search = SwitchLambda(start, FocusManagerImpl(root), fn { found.add(it) }, 10)
        // From the start node the search gives false. Landing on root gives null and does not call
        // back. Any other node is passed to the callback and gives true. found is read only after
        // all three calls.
        assertEquals(listOf(false, null, true, other), listOf(search(start), search(root), search(other)) + found)
        assertEquals("Focus search landed at the root.", ShadowLog.getLogsForTag("Focus").single().msg)
    }

    fun manager(text: String, interactive: Boolean = true) = SelectionManager(LayoutHolder(LayoutResult(text, 10f, 20f)),
        TextInput(TextValue(text, TextRanges.range(1, 1))), true, interactive, Coordinates(packOffset(5f, 7f)))

    @Test
    fun textHandlers() {
        val text = manager("hello")
        val observer = TextDragObserver(text)
        val handled = BooleanRef()
        val change = PointerChange(packOffset(32f, 5f))
        // Branch 24 with a change at x = 32 extends the selection from the cursor at 1 to offset
        // 3, consumes the change and sets the handled flag.
        run(24, observer, SharedHelpers(), handled, change)
        assertEquals(TextRanges.range(1, 3), text.textInput.value().selection)
        assertTrue(change.consumed && handled.element && !observer.selectionUnchanged)
        val empty = PointerChange(0L).also { run(24, TextDragObserver(manager("")), null, null, it) }
        assertFalse(empty.consumed)

        val dragStart = LongRef()
        val dragTotal = LongRef().apply { element = 9L }
        // Branch 27 sets dragStart to (30, 10), resets dragTotal from 9 to 0, puts the drag
        // position at the coordinates' (5, 7) and marks the cursor handle as dragged.
        run(27, dragStart, text, dragTotal, PackedOffset(0L))
        assertEquals(listOf(packOffset(30f, 10f), 0L, true, packOffset(5f, 7f), HandleKind.Cursor, dragStart.element),
            listOf(dragStart.element, dragTotal.element, text.cursorHandleVisible, (text.dragPosition.value as PackedOffset).packed, text.draggingHandle, text.handlePosition))

        val requester = InputRequester()
        val tap = BoundAction(activity, dialing.build(), 14)
        // A tap at x = 42 makes one focus request, shows the toolbar, hides the handles and
        // collapses the cursor at 4.
        run(28, tap, text, requester, PackedOffset(packOffset(42f, 3f)))
        assertEquals(listOf(1, true, HandleState.None, TextRanges.range(4, 4)), listOf(requester.requests, text.toolbarVisible, text.handleState, text.textInput.value().selection))
        val locked = manager("hello", interactive = false)
        run(28, tap, locked, requester, PackedOffset(packOffset(42f, 3f)))
        // The non-interactive manager makes no new request and keeps its selection. Each started()
        // call pops one dial start, so both taps started the dial intent.
        assertEquals(listOf(1, TextRanges.range(1, 1), dial.data, dial.data), listOf(requester.requests, locked.textInput.value().selection, started(), started()))
    }

    @Test
    fun lifecycleEffects() {
        val owner = LifecycleHolder()
        val log = ArrayList<String>()
        fun effect(name: String) = fn { scope -> log.add("$name ${scope!!::class.simpleName}"); { log.add("end $name") } }
        val startStop = run(15, owner, EventCallback(), effect("start"), DisposeScope()) as DisposeLambda
        val resumePause = run(16, owner, StateCallback(), effect("resume"), DisposeScope()) as DisposeLambda
        // The log follows the events in order: start on ON_START, resume on ON_RESUME, end resume
        // on ON_PAUSE, end start on ON_STOP, then start again on the second ON_START.
        for (event in listOf(ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_START)) owner.lifecycle.handleEvent(event)
        startStop.dispose()
        // Disposing while started runs the start cleanup once more. Disposing the paused resume
        // effect logs nothing, and the later ON_RESUME reaches no observer.
        resumePause.dispose()
        owner.lifecycle.handleEvent(ON_RESUME)
        assertEquals(listOf("start EventCallback", "resume StateCallback", "end resume", "end start", "start EventCallback", "end start"), log)
        assertTrue(owner.lifecycle.observers.isEmpty())
    }

    @Test
    fun listenerRegistry() {
        val host = ListenerHost().apply { registry.value = "a" }
        val owner = LifecycleHolder()
        val state = MutableStateFlow<Any?>(null)
        val disposer = run(20, host, owner, state, DisposeScope()) as ListenerDisposer
        assertEquals("a", state.value)
        host.registry.value = "b"
        owner.lifecycle.handleEvent(ON_START)
        disposer.dispose()
        host.registry.value = "c"
        host.registry.refresh()
        owner.lifecycle.handleEvent(ON_START)
        // "b" was taken up before dispose. After dispose, neither refresh nor ON_START carries "c"
        // into the state.
        assertEquals("b", state.value)
    }

    @Test
    fun navHandler() {
        val dispatcher = EventDispatcher()
        val state = NavEventState()
        val first = NavEventHandler(dispatcher)
        val detach = run(19, state, first, dispatcher, DisposeScope()) as DetachLambda
        assertEquals(listOf(first) to first, dispatcher.handlers to state.handler)
        // A second handler on a state that already holds one is refused.
        val error = assertThrows(IllegalStateException::class.java) { run(19, state, NavEventHandler(dispatcher), dispatcher, null) }
        assertTrue(error.message!!.startsWith("NavigationEventState '"))
        detach.dispose()
        assertEquals(emptyList<Any>() to null, dispatcher.handlers to state.handler)
    }

    @Test
    fun saveableAndRestore() {
        val holder = SaveableHolder().apply { restoredStates["k"] = "old" }
        val entry = RegistryEntry("old")
        val dispose = run(22, holder, "k", entry, DisposeScope()) as DisposeLambda
        assertEquals(null to entry, holder.restoredStates["k"] to holder.registries["k"])
        val error = assertThrows(IllegalArgumentException::class.java) { run(22, holder, "k", entry, null) }
        assertEquals("Key k was used multiple times ", error.message)
        entry.state = "new"
        dispose.dispose()
        // Disposing saves the entry's current state under k and drops its registry.
        assertEquals("new" to null, holder.restoredStates["k"] to holder.registries["k"])

        val parts = listOf(setOf("k"), ContentLambda { 1 }, RestoreScope(), fn { it })
        // With four values and no branch number, SwitchLambda returns a handle holding the keys,
        // the first content, the scope it was called with and the callback; ContentLambda { 2 }
        // does not appear in it.
        val handle = SwitchLambda(parts[0] as Set<*>, parts[1] as ContentLambda, ContentLambda { 2 }, parts[3] as ValueFunction)(parts[2]) as RestoreHandle
        assertEquals(parts, listOf(handle.keys, handle.content, handle.scope, handle.onRestore))
    }

    @Test
    fun observedScopes() {
        val many = List(9) { ObservedScope() }
        val index = ScopeIndex().apply {
            scopes["a"] = PackedSet(*many.dropLast(1).toTypedArray())
            scopes["b"] = many.last()
            scopes["c"] = ObservedScope()
        }
        val collected = ObjectRef()
        val visit = SwitchLambda(setOf("a", "b", "x"), index, collected, 18)
        visit("c")
        visit("x")
        assertNull(collected.element)
        visit("a")
        visit("b")
        // c is not in the key set and x has no scopes, so nothing is collected until a and b add
        // their 8 + 1 = 9 scopes, in order, to one list.
        assertEquals(many, collected.element)
    }

    @Test
    fun channelFailure() {
        val channel = EventChannel().apply { send("a"); send("b") }
        val failure = IllegalStateException()
        val log = ArrayList<Any?>()
        // The failure reaches the failure handler first. Then each undelivered event goes to the
        // undelivered handler paired with the failure, and the channel is closed with the failure
        // as its cause.
        run(26, FailureHandler { log.add(it) }, EventDispatcher(channel = channel), UndeliveredHandler { e, t -> log.add(e to t) }, failure)
        assertEquals(listOf(failure, "a" to failure, "b" to failure, failure), log + channel.closeCause)
    }

    @Test
    fun trigger() {
        val state = MutableStateFlow<Any?>(0)
        val controller = PageController()
        runBlocking { run(1, this, state, controller, TriggerEvent(3)) }
        assertEquals(3 to 3, state.value to controller.currentPage)
    }
}
