/*
 * Robolectric tests for lambdas that AppEventHandler builds from a receiver and a numeric kind,
 * covering the search view model's handlers, webhook posting over a lifecycle-bound scope, the
 * file resolver's single request, cancelling presses when an interaction ends, input routing, taps
 * and plain value forwards. Each test builds a handler with the helper and invokes it like a
 * function, then reads the receiver's state. The webhook test runs a local HTTP server and reads
 * request bodies from a queue. Coroutine work is launched on an Unconfined scope, so it runs
 * before the assertions.
 */
package unnamed

import android.os.Looper
import com.italiano.iglass.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchWebhookTest {
    private fun handler(kind: Int, receiver: Any) = AppEventHandler(1, receiver, receiver.javaClass, "h", "h", 0, kind.toByte())

    /**
     * Unconfined starts launched coroutines in the calling thread until their first suspension.
     */
    private val now = CoroutineScope(Dispatchers.Unconfined)

    @Test
    fun searchViewModelHandlers() {
        val model = SearchViewModel(SavedValues())
        val saved = model.savedState
        handler(9, model)("cats")
        handler(12, model)(PageInfo(40))
        assertEquals(listOf("cats", 40, 1), listOf(saved["query"], saved["pageStartOffset"], model.reloadCount.value))
        handler(9, model)("cats")
        // Setting the same query again keeps the page offset.
        assertEquals(40, saved["pageStartOffset"])
        handler(12, model)(PageInfo(-3))
        // A negative offset is stored as 0.
        assertEquals(listOf(0, 2), listOf(saved["pageStartOffset"], model.reloadCount.value))
        handler(10, model)(true)
        assertEquals(true, saved["searchExpanded"])
        handler(12, model)(PageInfo(20))
        handler(11, model)("cats")
        // Submitting the query resets the offset to 0; the page change and the submit raise the
        // reload count from 2 to 4.
        assertEquals(listOf("cats", 0, 4), listOf(saved["query"], saved["pageStartOffset"], model.reloadCount.value))
        val item = AppItem("Maps", "com.maps")
        handler(13, model)(item)
        assertSame(item, model.selectedItem.value)
        // Kind 14 submits after the typing pause only when its query is still the current one.
        handler(9, model)("dog")
        handler(14, model)("dog")
        handler(9, model)("dogs")
        handler(14, model)("dogs")
        // Nothing happens at 299 ms; the 300th ms submits "dogs" once, and the stale "dog" submit
        // is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertEquals(4, model.reloadCount.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("dogs", 5), listOf(model.queryHolder.value, model.reloadCount.value))
    }

    @Test
    fun webhookSendsEventsOnOneLifecycleScope() {
        val received = LinkedBlockingQueue<String>()
        // Port 0 picks a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hook") { exchange ->
            received.add(exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            // Built without setup(), so only the handler calls create lifecycle state.
            val activity = Robolectric.buildActivity(MainActivity::class.java).get()
            val scopeRef = activity.lifecycle.scopeRef.ref
            handler(16, activity)(AppItem("Maps", "com.maps"))
            // With no webhook URL set, no scope is created.
            assertNull(scopeRef.get())
            activity.webhookSettings.state.value = Webhook("http://127.0.0.1:${server.address.port}/hook")
            handler(16, activity)(AppItem("Maps", "com.maps"))
            val scope = scopeRef.get() as BoundScope
            handler(16, activity)(AppItem("Notes", "com.notes"))
            // The second send reuses the scope the first created.
            assertSame(scope, scopeRef.get())
            assertEquals(listOf(scope), activity.lifecycle.lifecycle.observers)
            // Each poll waits up to 10 s; bodies may arrive in either order, so they are compared
            // as a set.
            val bodies = List(2) { JSONObject(received.poll(10, TimeUnit.SECONDS)!!) }
            assertEquals(setOf("Maps/com.maps", "Notes/com.notes"), bodies.map { it["name"].toString() + "/" + it["packageName"] }.toSet())
            activity.lifecycle.lifecycle.handleEvent(LifecycleEvent.ON_DESTROY)
            // Destroy cancels the scope's job and removes it as an observer.
            assertFalse(scope.coroutineContext[Job]!!.isActive)
            assertTrue(activity.lifecycle.lifecycle.observers.isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fileResolverTakesOneRequestAtATime() {
        val resolver = FileResolver()
        handler(25, resolver)("icons.zip")
        handler(26, resolver)(true)
        val open = ResolverRequest("a")
        handler(27, resolver)(open)
        handler(27, resolver)(ResolverRequest("b"))
        handler(28, resolver)(ResolverRequest("c"))
        // Kinds 25 to 28 set the file name, the flag, an open request and a save request; the
        // first request wins and later ones are ignored.
        assertEquals(ResolverState("icons.zip", true, openRequest = open), resolver.state.value)
        val other = FileResolver()
        val save = ResolverRequest("d")
        handler(28, other)(save)
        handler(27, other)(ResolverRequest("e"))
        // A pending save request blocks a later open request too.
        assertEquals(ResolverState(saveRequest = save), other.state.value)
    }

    @Test
    fun interactionEndCancelsHeldAndCurrentPresses() {
        // Replay keeps up to 32 emissions, enough to read every cancel event afterwards.
        val source = MutableSharedFlow<Any?>(replay = 32)
        val node = InteractionNode(now, source)
        val held = List(10) { PressRecord(it.toLong()) }
        held.forEach(node.activeInteractions::add)
        node.activeInteractions.remove(held[3])
        val current = PressRecord(99)
        node.currentInteraction = current
        handler(0, node)(false)
        val cancelled = source.replayCache.map { (it as PressCancel).press }
        // The nine held presses, without the removed one, are cancelled first and the current
        // press last.
        assertEquals(held.toSet() - held[3], cancelled.dropLast(1).toSet())
        assertEquals(listOf(9, current), listOf(cancelled.size - 1, cancelled.last()))
        assertTrue(node.activeInteractions.elements.all { it == null })
        assertNull(node.currentInteraction)
        // Without an interaction source nothing is launched, but the presses are still cleared.
        node.interactionSource = null
        node.activeInteractions.add(current)
        // With no source nothing is emitted, but held presses are still cleared.
        handler(0, node)(false)
        assertTrue(node.activeInteractions.elements.all { it == null })
        handler(0, node)(true)
        // Kind 0 with true counts one activation.
        assertEquals(1, node.activations)
    }

    @Test
    fun inputRoutingInvalidatesOnlyWhenHandled() {
        val offered = ArrayList<Int>()
        val dispatcher = EventDispatcher(owner = listOf(
            InputHandler { offered += 1; false },
            InputHandler { offered += 2; it.code == 5 },
        ))
        handler(18, dispatcher)(InputEvent(6))
        assertEquals(0, dispatcher.invalidations)
        handler(18, dispatcher)(InputEvent(5))
        // Each event is offered to both handlers in order.
        assertEquals(listOf(1, 2, 1, 2), offered)
        // Only the event a handler accepted caused an invalidation.
        assertEquals(1, dispatcher.invalidations)
    }

    @Test
    fun tapRunsOnlyWithATapHandlerInScope() {
        val taps = ArrayList<Long>()
        handler(23, TapNode(now, emptyMap()) { taps += it })(PackedOffset(7))
        // No tap handler among the locals, so the tap is ignored.
        assertEquals(emptyList<Long>(), taps)
        val offsets = ArrayList<Long>()
        val tapHandler = object : TapHandler {
            override suspend fun onTap(offset: Long, action: TapAction) {
                offsets += offset
                action()
            }
        }
        handler(23, TapNode(now, mapOf(LocalKeys.TAP_HANDLER to tapHandler)) { taps += it })(PackedOffset(42))
        // The handler gets the tap offset, and calling its action runs the node's callback with
        // the same offset.
        assertEquals(listOf(42L, 42L), offsets + taps)
    }

    @Test
    fun forwards() {
        val selection = SelectionHandler()
        handler(1, selection)(Selection(2, 5))
        assertEquals(Selection(2, 5), selection.selection.value)
        val errors = ErrorHandler()
        val failure = IllegalStateException("boom")
        handler(15, errors)(failure)
        assertSame(failure, errors.error.value)
        val switch = SwitchState()
        handler(22, switch)(true)
        assertEquals(true, switch.checked.value)
        val holder = CallbackHolder()
        val listener = handler(22, switch)
        handler(24, holder)(listener)
        // Kind 24 stores the given listener in the holder's list.
        assertEquals(listOf(listener), holder.listeners)
    }
}
