/*
 * Turns the provider's route readiness into an optional dialog state for the UI, where null means
 * no dialog. Two collectors launched at construction keep the dialog in step with the provider.
 * One collector prompts only when a ready route turns not ready, and it clears the dialog on ready
 * or when no device is connected. The other collector clears the dialog whenever the connection
 * leaves RcspReady. canProceed and canProceedSilently refresh the provider and decide
 * synchronously.
 */
package com.zalvoza.translator.services.jieli.audio

import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JieliAudioRouteReadinessPresenter(
    private val provider: JieliAudioRouteReadinessProviding,
    scope: CoroutineScope,
) : JieliAudioRouteReadinessPresenting {
    private val mutableDialogState = MutableStateFlow<JieliAudioRouteDialogState?>(null)
    internal val dialogState: StateFlow<JieliAudioRouteDialogState?> = mutableDialogState.asStateFlow()

    /**
     * Reads the provider's cached value without refreshing, so it can lag until the next refresh
     * or route change.
     */
    override val diagnosticState: JieliAudioRouteReadinessState
        get() = provider.state.value

    init {
        scope.launch {
            // StateFlow replays its current value first, so seeding previousState with that same
            // value means the first collected item can never count as a ready-to-not-ready
            // transition.
            var previousState: JieliAudioRouteReadinessState? = provider.state.value
            provider.state.collect { nextState ->
                when {
                    nextState.isReady -> dismissDialog()
                    nextState is JieliAudioRouteReadinessState.NotReady &&
                        nextState.reason == JieliAudioRouteNotReadyReason.NoRcspReadyDevice -> {
                        dismissDialog()
                    }
                    // Only prompt when a previously ready route is lost while the device is still connected.
                    previousState?.isReady == true && nextState is JieliAudioRouteReadinessState.NotReady -> {
                        // A transition that also loses the RCSP address shows no dialog.
                        if (nextState.rcspDeviceAddress != null) {
                            presentRouteUnavailableDialog()
                        }
                    }
                }
                previousState = nextState
            }
        }
        scope.launch {
            // This covers disconnects that the readiness collector would not see until the route
            // state changes.
            provider.connectionStates.collect { state ->
                if (state !is JieliConnectionState.RcspReady) {
                    dismissDialog()
                }
            }
        }
    }

    /**
     * Unlike the collector, this shows the dialog for any not-ready reason other than
     * NoRcspReadyDevice, whatever the previous state was.
     */
    override fun canProceed(): Boolean {
        // Refreshing first makes the decision use the current route rather than a stale cached
        // value.
        provider.refresh()
        val nextState = provider.state.value
        return when {
            nextState.isReady -> {
                dismissDialog()
                true
            }
            nextState is JieliAudioRouteReadinessState.NotReady &&
                nextState.reason == JieliAudioRouteNotReadyReason.NoRcspReadyDevice -> {
                dismissDialog()
                false
            }
            else -> {
                presentRouteUnavailableDialog()
                false
            }
        }
    }

    /**
     * When not ready it returns false without touching the dialog, so an already shown dialog
     * stays up.
     */
    override fun canProceedSilently(): Boolean {
        provider.refresh()
        return if (provider.state.value.isReady) {
            dismissDialog()
            true
        } else {
            false
        }
    }

    fun presentRouteUnavailableDialog() {
        mutableDialogState.value = JieliAudioRouteDialogState(
            title = "请切换至奇多多口语宝播放",
            message = "口语宝需要通过设备播报，请将手机音频切换至“KT-XXXX”后继续使用",
            confirmTitle = "知道了",
        )
    }

    fun dismissDialog() {
        mutableDialogState.value = null
    }
}
