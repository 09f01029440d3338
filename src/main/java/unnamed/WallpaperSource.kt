/*
 * Bundles what a wallpaper cache needs: the context, a lazily made http client and a suspend check
 * on whether a download may run. canDownload starts that check with the caller's continuation and
 * returns either its result or COROUTINE_SUSPENDED, in which case the result arrives through that
 * continuation.
 */
package unnamed

import android.content.Context
import java.security.MessageDigest
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import okhttp3.OkHttpClient

/** Where wallpapers are cached from: the app's context, its shared http client and the check that allows a download. */
class WallpaperSource(
    val context: Context,
    val httpClient: Lazy<OkHttpClient>,
    private val downloadAllowed: suspend () -> Boolean
) {
    /** Called by the cache job with itself as the continuation. */
    fun canDownload(continuation: Continuation): Any? = downloadAllowed.startCoroutineUninterceptedOrReturn(continuation)

    /**
     * The 32 digest bytes give 64 hex characters; %02x pads each byte, so 0x0a becomes "0a". The
     * url is hashed as UTF-8.
     */
    companion object {
        /** The url's SHA-256 in hex: a file name that is the same for the same url. */
        @JvmStatic
        fun cacheKey(url: String): String =
            MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
