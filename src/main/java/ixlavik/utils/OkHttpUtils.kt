/*
 * Adapts a coroutine dispatcher so OkHttp runs its calls on it, and adds a builder shortcut that
 * puts one fixed header on every request.
 */
package ixlavik.utils

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asExecutor
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

fun CoroutineDispatcher.asOkHttpDispatcher(): Dispatcher {
    val executor = object : AbstractExecutorService(), Executor {

        val delegate = this@asOkHttpDispatcher.asExecutor()

        override fun execute(command: Runnable?) {
            delegate.execute(command)
        }

        // Both shutdown calls throw IllegalStateException.
        override fun shutdown(): Unit = error("CoroutineDispatcher can't be shut down")
        override fun shutdownNow(): MutableList<Runnable> = error("CoroutineDispatcher can't be shut down")
        override fun isShutdown(): Boolean = false
        override fun isTerminated(): Boolean = false
        // Sleeps for the whole timeout, then reports that termination did not happen.
        override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
            Thread.sleep(unit.toMillis(timeout))
            return false
        }
    }
    return Dispatcher(executor)
}

/**
 * Uses header(), not addHeader(), so any value the request already has under this name is
 * replaced.
 */
fun OkHttpClient.Builder.setHeader(name: String, value: String): OkHttpClient.Builder = addInterceptor { chain ->
    val newRequest = chain.request().newBuilder().header(name, value).build()
    chain.proceed(newRequest)
}
