/*
 * Holds at most one visible toast in a StateFlow that observers read, replacing it on each show
 * and clearing it on dismiss. A toast with a duration starts a coroutine on the scope that clears
 * it after that many nanoseconds, unless a toast with another id has replaced it. Both show and
 * dismiss cancel any pending clear first.
 */
package com.zalvoza.translator.shared

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppToastCenter(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) : AppToastSink {
    private val mutableCurrentToast = MutableStateFlow<AppToastModel?>(null)
    private var dismissalJob: Job? = null

    val currentToast: StateFlow<AppToastModel?> = mutableCurrentToast.asStateFlow()

    override fun show(toast: AppToastModel) {
        dismissalJob?.cancel()
        dismissalJob = null
        mutableCurrentToast.value = toast

        // A null duration keeps the toast until it is dismissed or replaced;
        // AppToastDurations.Standard, 1_500_000_000, waits 1.5 seconds.
        toast.durationNanoseconds?.let { duration ->
            val toastId = toast.id
            dismissalJob = scope.launch {
                delay(duration.toDuration(DurationUnit.NANOSECONDS))
                // Only clear the toast if it has not been replaced in the meantime.
                if (mutableCurrentToast.value?.id == toastId) {
                    mutableCurrentToast.value = null
                    dismissalJob = null
                }
            }
        }
    }

    override fun dismiss() {
        dismissalJob?.cancel()
        dismissalJob = null
        mutableCurrentToast.value = null
    }

    companion object {
        /**
         * Created lazily on first access, with the default scope on the main dispatcher.
         */
        val shared: AppToastCenter by lazy { AppToastCenter() }
    }
}
