/*
 * Runs blocks one at a time on a single daemon thread; runSync waits for the result and post only
 * queues the block. While a block runs, the queue remembers that thread. Nested runSync calls from
 * it then run inline instead of deadlocking, and nested post calls wait until the outer block
 * returns.
 */
package com.zalvoza.translator.services.audio

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

class AudioEventSerialQueue(
    threadName: String,
) {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, threadName).apply {
            isDaemon = true
        }
    }

    @Volatile
    private var ownerThread: Thread? = null

    private val ownerPostedTasks = ThreadLocal<ArrayDeque<() -> Unit>>()

    fun <T> runSync(block: () -> T): T {
        if (ownerThread === Thread.currentThread()) {
            return block()
        }
        val future = executor.submit<T> { runOnQueue(block) }
        return try {
            future.get()
        } catch (error: ExecutionException) {
            throw (error.cause ?: error)
        }
    }

    fun post(block: () -> Unit) {
        if (ownerThread === Thread.currentThread()) {
            ownerPostedTasks.get()?.addLast(block)
            return
        }
        executor.execute {
            runOnQueue(block)
        }
    }

    fun waitUntilIdle() {
        runSync { }
    }

    private fun <T> runOnQueue(block: () -> T): T {
        ownerThread = Thread.currentThread()
        val postedTasks = ArrayDeque<() -> Unit>()
        ownerPostedTasks.set(postedTasks)
        return try {
            val result = block()
            // Deferred posts run in FIFO order, including any that they post in turn, and only
            // once block has returned normally. The result is handed back after them.
            while (postedTasks.isNotEmpty()) {
                postedTasks.removeFirst().invoke()
            }
            result
        } finally {
            ownerPostedTasks.remove()
            ownerThread = null
        }
    }
}
