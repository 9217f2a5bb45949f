/*
 * Appends each log event to a file, by default app.log in the app's files directory, as an
 * ISO-8601 instant followed by the formatted event. Writes go through an injectable runner, by
 * default one shared daemon thread, so lines keep submission order and I/O failures are dropped.
 */
package com.zalvoza.translator.shared.observability

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class LocalFileAppLogSink(
    private val file: File,
    private val write: (() -> Unit) -> Unit = { operation -> defaultExecutor.execute(operation) },
) : AppLogSink {
    constructor(context: Context) : this(File(context.filesDir, "app.log"))

    override fun emit(event: AppLogEvent) {
        // Taken on the caller's thread, so the time is that of emit, not of the queued write.
        val timestamp = Instant.now()
        val line = "$timestamp ${AppLogFormatter.format(event)}\n"
        write {
            runCatching {
                file.parentFile?.mkdirs()
                file.appendText(line)
            }
        }
    }

    companion object {
        val defaultExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "app-log-file").apply { isDaemon = true }
        }
    }
}
