/*
 * Reads Android system properties by running getprop once, on first read, and parsing its "[key]:
 * [value]" lines into a map that every later read looks up. A daemon thread drains and parses the
 * process output while the calling thread waits a bounded time for the process to exit, then
 * briefly for the parsed map. A timeout or any exception yields an empty map, which lazy then
 * keeps for the object's lifetime. Cleanup in finally closes the streams, kills a still-running
 * process, cancels the reader and shuts down the executor.
 */
package com.zalvoza.translator.shared.observability

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal object GetpropAndroidSystemPropertyReader : AndroidSystemPropertyReader {
    private const val PROCESS_TIMEOUT_MILLIS = 250L
    private const val OUTPUT_TIMEOUT_MILLIS = 100L
    private const val TERMINATION_GRACE_MILLIS = 50L
    private const val TERMINATION_FORCE_MILLIS = 100L
    private val properties: Map<String, String> by lazy { loadProperties() }

    override fun read(name: String): String? = properties[name]

    private fun loadProperties(): Map<String, String> {
        var process: Process? = null
        val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "translator-getprop-reader").apply { isDaemon = true }
        }
        var readerFuture: Future<Map<String, String>>? = null
        try {
            process = ProcessBuilder("/system/bin/getprop")
                .redirectErrorStream(true)
                .start()
            // Closing stdin gives getprop end of input at once, since nothing is ever written to
            // it.
            process.outputStream.close()
            // Reading on its own thread keeps the pipe drained, so a large output cannot stall the
            // process before waitFor returns.
            readerFuture = executor.submit(
                Callable {
                    process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.mapNotNull(::parsePropertyLine).toMap()
                    }
                }
            )
            if (!process.waitFor(PROCESS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                terminate(process)
                return emptyMap()
            }
            // Parsing may still be finishing after exit, so this waits up to 100 ms more; a
            // TimeoutException lands in the catch and gives an empty map.
            return readerFuture.get(OUTPUT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            return emptyMap()
        } finally {
            process?.outputStream?.closeQuietly()
            process?.inputStream?.closeQuietly()
            process?.errorStream?.closeQuietly()
            process?.takeIf(Process::isAlive)?.let(::terminate)
            readerFuture?.cancel(true)
            executor.shutdownNow()
        }
    }

    // Parses a getprop output line of the form "[key]: [value]".
    internal fun parsePropertyLine(line: String): Pair<String, String>? {
        if (!line.startsWith('[') || !line.endsWith(']')) return null
        val separator = line.indexOf("]: [")
        // A value of -1 means no separator, and 1 means an empty key such as "[]: [x]".
        if (separator <= 1) return null
        val key = line.substring(1, separator)
        // For "[ro.a]: [b]" the separator is at 5, so the key is substring(1, 5) = "ro.a" and the
        // value is substring(9, 10) = "b".
        val value = line.substring(separator + 4, line.length - 1)
        return key to value
    }

    private fun terminate(process: Process) {
        process.destroy()
        // Gives destroy 50 ms to take effect before escalating; a failed wait counts as not
        // exited.
        if (runCatching { process.waitFor(TERMINATION_GRACE_MILLIS, TimeUnit.MILLISECONDS) }.getOrNull() == true) return
        process.destroyForcibly()
        runCatching { process.waitFor(TERMINATION_FORCE_MILLIS, TimeUnit.MILLISECONDS) }
    }

    private fun Closeable.closeQuietly() {
        runCatching(::close)
    }
}
