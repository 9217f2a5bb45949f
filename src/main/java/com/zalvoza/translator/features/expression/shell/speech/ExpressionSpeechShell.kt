/*
 * Wraps a speech-recognition adapter for an expression screen. It mirrors the adapter's state flow
 * into a session flow and a derived semantic flow, and shows each adapter error message as an
 * error toast. Two coroutines started in the constructor do this collecting until cancel() stops
 * them. The primary action picks Start or Stop from the semantic state's isRunning flag. A
 * lock-guarded debounce on the last accepted action and its time must pass before the adapter is
 * called.
 */
package com.zalvoza.translator.features.expression.shell.speech

import com.zalvoza.translator.shared.AppToastAccessory
import com.zalvoza.translator.shared.AppToastDurations
import com.zalvoza.translator.shared.AppToastModel
import com.zalvoza.translator.shared.AppToastStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExpressionSpeechShell<State>(
    private val adapter: ExpressionSpeechShellAdapter<State>,
    private val scope: CoroutineScope,
    private val primaryActionDebounceMillis: Long = DEFAULT_PRIMARY_ACTION_DEBOUNCE_MILLIS,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    /**
     * Seeded from adapter.initialState, so collectors have a value before the adapter's flow
     * emits.
     */
    private val mutableSessionState = MutableStateFlow(adapter.initialState)
    val sessionState: StateFlow<State> = mutableSessionState.asStateFlow()

    private val mutableSemanticState = MutableStateFlow(
        ExpressionSpeechSemanticState.make(adapter.recognitionState(adapter.initialState))
    )
    val semanticState: StateFlow<ExpressionSpeechSemanticState> = mutableSemanticState.asStateFlow()

    /**
     * UNDISPATCHED runs the collector on the caller's thread up to its first suspension, so the
     * subscription starts before the constructor returns.
     */
    private val stateJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        adapter.stateFlow.collect { applySessionState(it) }
    }
    private val errorJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        adapter.errorMessageFlow.collect { showErrorToast(it) }
    }
    private val primaryActionLock = Any()

    // Tracks the most recent accepted primary action
    private var lastPrimaryAction: ExpressionSpeechPrimaryAction? = null
    private var lastPrimaryActionMillis: Long = 0

    // Returns false if the same action fired within primaryActionDebounceMillis - drop the duplicate
    suspend fun performPrimaryAction(): Boolean {
        // The choice comes from the semantic state, which applySessionState updates together with
        // the session state.
        val action = if (mutableSemanticState.value.isRunning) {
            ExpressionSpeechPrimaryAction.Stop
        } else {
            ExpressionSpeechPrimaryAction.Start
        }

        if (!canPerformPrimaryActionNow(action)) {
            return false
        }

        // Start reports whatever the adapter returns, while Stop always counts as performed once
        // it passes the debounce.
        return when (action) {
            ExpressionSpeechPrimaryAction.Start -> adapter.startRecognition()
            ExpressionSpeechPrimaryAction.Stop -> {
                adapter.stopRecognition()
                true
            }
        }
    }

    // Dismisses the inactivity notice via the adapter
    fun dismissInactivityBanner() {
        adapter.dismissInactivityNotice()
    }

    /**
     * The success toast appears only when the action returns true; a false result shows nothing
     * and is passed back unchanged.
     */
    suspend fun performDeleteAction(action: suspend () -> Boolean): Boolean {
        val didDelete = action()
        if (didDelete) {
            adapter.toastSink.showSuccess("已删除")
        }
        return didDelete
    }

    fun cancel() {
        stateJob.cancel()
        errorJob.cancel()
    }

    private fun applySessionState(state: State) {
        // The semantic state is written first, so it is already derived from this state when
        // sessionState changes.
        mutableSemanticState.value = ExpressionSpeechSemanticState.make(adapter.recognitionState(state))
        mutableSessionState.value = state
    }

    private fun showErrorToast(message: String) {
        adapter.toastSink.show(
            AppToastModel(
                message = message,
                style = AppToastStyle.Error,
                accessory = AppToastAccessory.None,
                durationNanoseconds = AppToastDurations.Standard
            )
        )
    }

    // Drops a duplicate action when the same action repeats faster than primaryActionDebounceMillis
    private fun canPerformPrimaryActionNow(action: ExpressionSpeechPrimaryAction): Boolean {
        // Holding the lock makes the check and the record one step, so two concurrent calls cannot
        // both pass.
        return synchronized(primaryActionLock) {
            val now = nowMillis()
            // With a 500 ms window, a Start accepted at 1000 makes a Start at 1300 fail, and a
            // Start at 1500 succeeds. A Stop at 1300 succeeds because only an identical action is
            // blocked. Rejected calls leave the stored time unchanged.
            if (lastPrimaryAction == action && now - lastPrimaryActionMillis < primaryActionDebounceMillis) {
                return false
            }

            lastPrimaryAction = action
            lastPrimaryActionMillis = now
            true
        }
    }

    companion object {
        const val DEFAULT_PRIMARY_ACTION_DEBOUNCE_MILLIS: Long = 500
    }
}
