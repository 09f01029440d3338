// Stand-in for the image loader's core and its interceptor chain (a plain replacement, not the library).
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class LoadRequest(val data: Any?)

class TargetSize(val width: Int, val height: Int)

open class LoadEventListener

fun interface Interceptor {
    suspend fun intercept(chain: InterceptorChain): Any?
}

class ImageLoaderCore(interceptors: List<Interceptor>) {
    val components = Components(interceptors)

    class Components(val interceptors: List<Interceptor>)
}

/**
 * Proceeds with no check, unlike Coil's chain, which throws if an interceptor swapped the
 * request's context, target, lifecycle or size resolver.
 */
class InterceptorChain(
    val initialRequest: LoadRequest,
    val interceptors: List<Interceptor>,
    val index: Int,
    val request: LoadRequest,
    val size: TargetSize,
    val eventListener: LoadEventListener,
    val isPlaceholderCached: Boolean
) {
    /** Runs the interceptor at [index] with a chain that goes on at the next one; its result is the load's. */
    suspend fun proceed(request: LoadRequest): Any? = interceptors[index].intercept(
        InterceptorChain(initialRequest, interceptors, index + 1, request, size, eventListener, isPlaceholderCached)
    )

    fun proceed(continuation: Continuation): Any? = suspend { proceed(request) }.startCoroutineUninterceptedOrReturn(continuation)
}
