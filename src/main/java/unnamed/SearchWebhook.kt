/*
 * Posts app events to a user-configured webhook and ties coroutine scopes to a lifecycle.
 * Webhook.send serialises an AppItem as JSON and posts it on the IO dispatcher; ActivityTask calls
 * it and logs a refusal or an IOException instead of throwing. BoundScope cancels its context once
 * its lifecycle reaches DESTROYED. LifecycleTask registers the scope as an observer, or cancels it
 * at once when the state is below INITIALIZED.
 */
package unnamed

import android.util.Log
import com.italiano.iglass.MainActivity
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The webhook the user set up: each app event is posted to [url] as JSON. */
class Webhook(val url: String) {
    /**
     * One client per Webhook, reused by every send.
     */
    private val client = OkHttpClient()

    /** True when the server answered 2xx. */
    suspend fun send(item: AppItem): Boolean = withContext(Dispatchers.IO) {
        // An item named Mail in package com.x gives {"name":"Mail","packageName":"com.x"}.
        val body = JSONObject().put("name", item.name).put("packageName", item.packageName).toString()
        val request = Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build()
        // execute blocks, hence the IO dispatcher; use closes the response. A non-2xx answer
        // returns false, while a network failure throws IOException to the caller.
        client.newCall(request).execute().use { it.isSuccessful }
    }
}

/** [state] holds the configured Webhook, or null when there is none. */
class WebhookSettings {
    /**
     * Collectors see null until a Webhook is set; values are typed Any?, so readers cast.
     */
    @JvmField
    val state = MutableStateFlow<Any?>(null)
}

/** A coroutine scope that lives as long as [lifecycle]: cancelled once it is destroyed. */
class BoundScope(val lifecycle: LifecycleHolder, override val coroutineContext: CoroutineContext) :
    CoroutineScope, AppLifecycleObserver {
    override fun onStateChanged(owner: LifecycleHolder, event: LifecycleEvent) {
        // Checks the bound lifecycle, not the owner passed in; the observer is removed before the
        // cancel, so no later event reaches a cancelled scope.
        if (lifecycle.lifecycle.currentState <= LifecycleState.DESTROYED) {
            lifecycle.lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}

/** Variant 5: binds the scope to its lifecycle, or cancels it when the lifecycle is already destroyed. */
class LifecycleTask(val variant: Byte, completion: Continuation?, val scope: BoundScope) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        val lifecycle = scope.lifecycle.lifecycle
        // Below INITIALIZED the scope is cancelled straight away and never observes.
        if (lifecycle.currentState >= LifecycleState.INITIALIZED) lifecycle.addObserver(scope) else scope.coroutineContext.cancel()
        return Unit
    }
}

/** Variant 22: posts the event to the webhook; a failed delivery is logged, not thrown. */
class ActivityTask(
    val activity: MainActivity, val webhook: Webhook, val item: AppItem, completion: Continuation?, val variant: Byte,
) : SuspendTask() {
    override suspend fun run(argument: Any?): Any? {
        try {
            // AppItem is a data class, so the log shows it as AppItem(name=Mail,
            // packageName=com.x).
            if (!webhook.send(item)) Log.w("Webhook", "${webhook.url} refused $item")
        } catch (e: IOException) {
            Log.w("Webhook", "sending $item to ${webhook.url} failed", e)
        }
        return Unit
    }
}
