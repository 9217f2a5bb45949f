package com.zalvoza.translator.features.expression.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.features.expression.shell.components.history.ExpressionHistoryDeletionRequest
import com.zalvoza.translator.features.expression.shell.presentation.ExpressionModeContent
import com.zalvoza.translator.features.expression.shell.styling.ExpressionArtwork
import com.zalvoza.translator.features.expression.shell.styling.ExpressionColors
import com.zalvoza.translator.features.expression.shell.styling.ExpressionTypography
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseResult
import com.zalvoza.translator.services.recognition.AppRecognitionDeviceResponseSending

/**
 * The logo and the text column are both 40dp tall, so the title and status pill sit centred beside
 * the image.
 */
@Composable
private fun ExpressionDeviceConnectionHeader(connected: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image has no content description, so accessibility services skip it and the title
        // text carries the meaning.
        Image(
            painter = painterResource(id = ExpressionArtwork.logo),
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Column(
            modifier = Modifier.height(40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "奇多多口语宝",
                style = ExpressionTypography.deviceConnectionTitle.textStyle,
                color = ExpressionColors.textPrimary,
            )
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(ExpressionColors.surfacePrimary.copy(alpha = 0.82f))
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The dot colour and the label below both derive from connected, so they always
                // agree.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(
                            if (connected) {
                                ExpressionColors.statusConnected
                            } else {
                                ExpressionColors.statusDisconnected
                            },
                        ),
                )
                Text(
                    text = if (connected) "已连接" else "未连接",
                    style = ExpressionTypography.deviceConnectionLabel.textStyle,
                    color = ExpressionColors.textPrimary,
                )
            }
        }
    }
}

// Only device requests that start or switch a mode carry a response to send back.
internal fun JieliDeviceEvent.appRecognitionDeviceResponse(): AppRecognitionDeviceResponseSending? =
    when (this) {
        is JieliDeviceEvent.DeviceRequestedRealtimeTranslationStart -> response
        is JieliDeviceEvent.DeviceRequestedGrammarCorrectionStart -> response
        is JieliDeviceEvent.DeviceRequestedSwitchToRealtimeTranslation -> response
        is JieliDeviceEvent.DeviceRequestedSwitchToGrammarCorrection -> response
        // There is no else branch, so a new JieliDeviceEvent subtype will not compile until it is
        // sorted into one of these groups.
        JieliDeviceEvent.DeviceRequestedRealtimeTranslationStop,
        JieliDeviceEvent.DeviceRequestedGrammarCorrectionStop,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStart,
        JieliDeviceEvent.DeviceRequestedScenarioPracticeStop,
        is JieliDeviceEvent.DeviceBatteryStateChanged,
        is JieliDeviceEvent.DeviceSecretKeyReceived,
        is JieliDeviceEvent.DeviceSerialNumberReceived -> null
    }

/**
 * Maps the target mode and the switch outcome to one of four results sent back to the device.
 * Adding an ExpressionMode requires matching result values here.
 */
internal fun switchResponseResult(
    mode: ExpressionMode,
    succeeded: Boolean,
): AppRecognitionDeviceResponseResult =
    when (mode) {
        ExpressionMode.Translation -> {
            if (succeeded) {
                AppRecognitionDeviceResponseResult.SwitchToTranslationSucceeded
            } else {
                AppRecognitionDeviceResponseResult.SwitchToTranslationFailed
            }
        }

        ExpressionMode.Correction -> {
            if (succeeded) {
                AppRecognitionDeviceResponseResult.SwitchToCorrectionSucceeded
            } else {
                AppRecognitionDeviceResponseResult.SwitchToCorrectionFailed
            }
        }
    }

/**
 * Writing value triggers recomposition of every composable that read this state.
 */
private fun MutableState<ExpressionMode>.setExpressionMode(mode: ExpressionMode) {
    value = mode
}

/**
 * Passing null clears the stored request. The same holds for the request setters below.
 */
private fun MutableState<ExpressionHistoryDeletionRequest?>.setHistoryDeletionRequest(
    request: ExpressionHistoryDeletionRequest?,
) {
    value = request
}

private fun MutableState<ExpressionModeSwitchRequest?>.setModeSwitchRequest(
    request: ExpressionModeSwitchRequest?,
) {
    value = request
}

private fun MutableState<ExpressionVocabularyBookEntryRequest?>.setVocabularyBookEntryRequest(
    request: ExpressionVocabularyBookEntryRequest?,
) {
    value = request
}

private fun MutableState<ExpressionScenarioPracticeEntryRequest?>.setScenarioPracticeEntryRequest(
    request: ExpressionScenarioPracticeEntryRequest?,
) {
    value = request
}

/**
 * Reading value inside composition subscribes the caller to later changes of the mode content.
 */
private fun State<ExpressionModeContent>.modeContentOf(): ExpressionModeContent = value

/**
 * This performs the same read as modeContentOf, with the same subscription when called during
 * composition.
 */
private fun State<ExpressionModeContent>.modeContentSnapshot(): ExpressionModeContent = value

/**
 * Reading value inside composition subscribes the caller to later mode changes.
 */
private fun State<ExpressionMode>.readExpressionMode(): ExpressionMode = value
