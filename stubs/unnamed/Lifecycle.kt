// Stand-in for the toolkit's lifecycle (a plain replacement, not the library): an owner's state
// machine that tells its observers of each event.
package unnamed

import java.util.concurrent.atomic.AtomicReference

enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

enum class LifecycleEvent(val targetState: LifecycleState) {
    ON_CREATE(LifecycleState.CREATED),
    ON_START(LifecycleState.STARTED),
    ON_RESUME(LifecycleState.RESUMED),
    ON_PAUSE(LifecycleState.STARTED),
    ON_STOP(LifecycleState.CREATED),
    ON_DESTROY(LifecycleState.DESTROYED),
}

fun interface AppLifecycleObserver {
    fun onStateChanged(owner: LifecycleHolder, event: LifecycleEvent)
}

class AppLifecycle(val owner: LifecycleHolder) {
    @Volatile
    var currentState = LifecycleState.INITIALIZED
    val observers = java.util.concurrent.CopyOnWriteArrayList<AppLifecycleObserver>()

    /** A new observer is brought up to the current state, event by event. */
    fun addObserver(observer: AppLifecycleObserver) {
        observers.add(observer)
        for (event in LifecycleEvent.entries.take(3)) {
            if (event.targetState > currentState || observer !in observers) break
            observer.onStateChanged(owner, event)
        }
    }

    fun removeObserver(observer: AppLifecycleObserver) {
        observers.remove(observer)
    }

    fun handleEvent(event: LifecycleEvent) {
        // Every call notifies all observers even when the state stays the same, unlike the
        // toolkit's LifecycleRegistry, which sends nothing for an event that leaves the state
        // unchanged.
        currentState = event.targetState
        for (observer in observers) observer.onStateChanged(owner, event)
    }
}

open class LifecycleHolder {
    @JvmField
    val lifecycle = AppLifecycle(this)

    /** The coroutine scope bound to this lifecycle, published once. */
    @JvmField
    val scopeRef = RefBox(AtomicReference<Any?>())

    fun lifecycle(): AppLifecycle = lifecycle
}

class RefBox(@JvmField val ref: AtomicReference<Any?>)
