/*
 * Groups what a speech shell needs into one value, generic over the state type: the initial state,
 * state and error-message streams, a toast sink, a way to read each state's recognition session,
 * and callbacks that start (suspending, reporting success as Boolean) or stop recognition and
 * dismiss the inactivity notice.
 */
package com.zalvoza.translator.features.expression.shell.speech

import com.zalvoza.translator.services.recognition.RecognitionSessionState
import com.zalvoza.translator.shared.AppToastSink
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

data class ExpressionSpeechShellAdapter<State>(
    val initialState: State,
    val stateFlow: StateFlow<State>,
    val errorMessageFlow: SharedFlow<String>,
    val toastSink: AppToastSink,
    val recognitionState: (State) -> RecognitionSessionState,
    val startRecognition: suspend () -> Boolean,
    val stopRecognition: () -> Unit,
    val dismissInactivityNotice: () -> Unit
)
