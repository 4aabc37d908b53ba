/*
 * A one-shot future that is either completed by hand or combines other futures. A plain instance
 * stores its outcome once, through complete, completeExceptionally or cancel, and opens a latch
 * that blocking get calls wait on. An instance made by allOf keeps no outcome of its own: cancel,
 * isCancelled, isDone and get all pass through to its dependencies, and get returns null once
 * every dependency's get has returned.
 */
package com.evbetia.player.util

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class CompletableFuture<T> : Future<T> {
    companion object {
        /**
         * Create CompletableFuture that completed immediately (no threads were created)
         * Return just provided value
         */
        @JvmStatic
        fun <T> completedFuture(value: T?): CompletableFuture<T> {
            return CompletableFuture<T>().apply {
                complete(value)
            }
        }

        @JvmStatic
        fun allOf(vararg futures: CompletableFuture<*>): CompletableFuture<Void> {
            return CompletableFuture(futures.toList())
        }
    }

    // Lazy implementation for allOf
    private val dependencies: List<Future<*>>?

    private val completeLatch = CountDownLatch(1)

    @Volatile
    private var result: T? = null

    @Volatile
    private var error: Throwable? = null

    @Volatile
    private var cancelled = false

    constructor() {
        dependencies = null
    }

    private constructor(dependencies: List<Future<*>>) {
        this.dependencies = dependencies
    }

    fun complete(value: T?): Boolean {
        return finish(value, null, false)
    }

    fun completeExceptionally(error: Throwable): Boolean {
        return finish(null, error, false)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // The cancel call runs before `|| cancel`, so every dependency is asked to cancel even
        // after one has agreed; the result is true if any dependency was cancelled.
        return dependencies?.fold(false) { cancel, dep -> dep.cancel(mayInterruptIfRunning) || cancel }
            ?: finish(null, null, true)
    }

    override fun isCancelled(): Boolean {
        return dependencies?.any { it.isCancelled } ?: cancelled
    }

    override fun isDone(): Boolean {
        return dependencies?.all { it.isDone } ?: (completeLatch.count == 0L)
    }

    override fun get(): T {
        if (dependencies != null) {
            dependencies.forEach { it.get() }
            return nullValue()
        }
        else {
            completeLatch.await()
            return resultOrThrow()
        }
    }

    @Throws(TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): T {
        if (dependencies != null) {

            // Perform all calls to `get` with the remaining timeout and return on the first `TimeoutException`
            val deadline = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeout, unit)
            for (dep in dependencies) {
                // Check remaining timeout. If more is left - call `get` with it.
                if (dep.isDone) {
                    // A finished dependency returns at once but still rethrows its failure or
                    // cancellation.
                    dep.get()
                    continue
                }
                else {
                    // Every dependency shares one deadline: with a 2 s timeout, if the first takes
                    // 1.5 s, the next gets about 0.5 s.
                    val remainingTimeout = deadline - System.nanoTime()
                    if (remainingTimeout <= 0) {
                        throw TimeoutException()
                    }
                    else {
                        dep.get(remainingTimeout, TimeUnit.NANOSECONDS)
                    }
                }
            }
            return nullValue()
        }
        else {
            if (!completeLatch.await(timeout, unit)) {
                throw TimeoutException()
            }
            return resultOrThrow()
        }
    }

    private fun finish(result: T?, error: Throwable?, cancelled: Boolean): Boolean {
        // The lock lets only the first finish store an outcome; later calls find isDone true and
        // return false. The fields are set before countDown, so a thread woken by the latch sees
        // them.
        synchronized (this) {
            // Ignore if already completed or cancelled
            if (!isDone) {
                this.result = result
                this.error = error
                this.cancelled = cancelled
                completeLatch.countDown()
                return true
            }
        }
        return false
    }

    private fun resultOrThrow(): T {
        // Cancellation is checked before the error, so it wins if both were ever set.
        if (cancelled) {
            throw CancellationException()
        }

        if (error != null) {
            throw ExecutionException(error)
        }

        return nullValue(result)
    }

    // Returns the nullable value typed as T
    @Suppress("UNCHECKED_CAST")
    private fun nullValue(value: T? = null): T {
        // This unchecked cast lets null pass as T, so callers may receive null even when T is
        // declared non-null.
        return value as T
    }
}
