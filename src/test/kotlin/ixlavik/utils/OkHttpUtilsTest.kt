/*
 * Checks an OkHttp client built with the project's setHeader builder extension and a dispatcher
 * adapted from Dispatchers.IO. The client makes two asynchronous calls, each carrying its own
 * User-Agent. Both calls reach a mock server with only the header that was set on the builder.
 */
package ixlavik.utils

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.io.IOException
import java.util.concurrent.CompletableFuture

class OkHttpUtilsTest {

    @Test
    fun headerIsSetOnEveryRequestRunOnTheDispatcher() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody("ok")) }
            val client = OkHttpClient.Builder()
                .dispatcher(Dispatchers.IO.asOkHttpDispatcher())
                .setHeader("User-Agent", "ixlavik")
                .build()
            repeat(2) {
                val request = Request.Builder().url(server.url("/")).header("User-Agent", "other").build()
                val body = CompletableFuture<String>()
                // enqueue runs the call asynchronously on the dispatcher; the future hands the
                // body or the failure back to the test thread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) { body.completeExceptionally(e) }
                    override fun onResponse(call: Call, response: Response) { body.complete(response.body!!.string()) }
                })
                // get() blocks until a callback completes the future, and it rethrows a failure
                // wrapped in ExecutionException.
                assertEquals("ok", body.get())
                // A single value shows that the request's own header was replaced by the builder's
                // header rather than added to it.
                assertEquals(listOf("ixlavik"), server.takeRequest().headers.values("User-Agent"))
            }
        }
    }
}
