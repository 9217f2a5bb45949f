/*
 * Checks, under Robolectric, that a warning logged through LocalFileAppLogSink ends up as a line
 * of app.log in the app's files directory. The line holds bracketed domain and level labels, the
 * message, a full-width colon and key=value fields.
 */
package com.zalvoza.translator.shared.observability

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalFileAppLogSinkTest {
    @Test
    fun loggedEventsAreAppendedToFilesAppLog() {
        val context = RuntimeEnvironment.getApplication()
        val logger = AppLogger(sink = LocalFileAppLogSink(context))

        logger.log(
            AppLogEvent(
                domain = AppLogDomain.Network,
                level = AppLogLevel.Warning,
                name = "request_failed",
                message = "请求失败",
                fields = listOf(AppLogField.string("operation", "listening")),
            ),
        )

        val file = File(context.filesDir, "app.log")
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s in 20 ms steps, since the file may appear only after log returns.
        while (!file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(file.readText().trimEnd().endsWith("[网络][警告] 请求失败：operation=listening"))
    }
}
