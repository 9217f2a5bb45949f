/*
 * Calls refresh once per interval, but only while both the history-visible and app-active flags
 * are true; both flags start false. Each setter re-checks the two flags and then starts or cancels
 * a single looping job on the given scope. Starting also refreshes at once.
 */
package com.zalvoza.translator.features.expression.shell.components.history

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class ExpressionHistoryTimestampRefreshController(
    private val scope: CoroutineScope,
    private val refreshIntervalMillis: Long = 60_000L,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val refresh: () -> Unit,
) {
    private var refreshJob: Job? = null

    // Refreshing runs only while the history is visible and the app is active.
    private var isHistoryVisible: Boolean = false

    private var isAppActive: Boolean = false

    fun setHistoryVisible(isVisible: Boolean) {
        isHistoryVisible = isVisible
        updateRefreshing()
    }

    fun setAppActive(isActive: Boolean) {
        isAppActive = isActive
        updateRefreshing()
    }

    fun cancel() {
        stopRefreshing()
    }

    private fun updateRefreshing() {
        if (isHistoryVisible && isAppActive) {
            startRefreshing()
        } else {
            stopRefreshing()
        }
    }

    private fun startRefreshing() {
        // An existing loop is kept, so repeated true updates neither duplicate the loop nor
        // refresh again.
        if (refreshJob != null) return

        refresh()
        refreshJob = scope.launch {
            while (isActive) {
                sleep(refreshIntervalMillis)
                // Checked again after sleeping, so a loop cancelled during a sleep that returns
                // normally skips the refresh.
                if (isActive) {
                    refresh()
                }
            }
        }
    }

    private fun stopRefreshing() {
        refreshJob?.cancel()
        // Clearing the reference lets a later start launch a fresh loop.
        refreshJob = null
    }
}
