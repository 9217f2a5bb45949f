/*
 * Draws four overlays over the main route, each an extension of TranslatorAppMainComposition bound
 * to one presenter's nullable StateFlow. A null value draws nothing, so a presenter opens and
 * closes its overlay just by setting that state, and once it is null again the overlay leaves
 * composition on the next recomposition. The loading overlay is a full-screen scrim holding a
 * card; the other three are AppConfirmationDialog instances whose cancel and confirm callbacks are
 * objects built around their presenter. The readiness dialog has a fixed 取消 cancel title, while
 * the network and audio-route dialogs pass null.
 */
package com.zalvoza.translator.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessPresenter
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenter
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenterActions
import com.zalvoza.translator.services.network.NetworkPreflightPresenter
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppConfirmationDialog
import com.zalvoza.translator.shared.AppLoadingSpinner
import com.zalvoza.translator.shared.AppTextStyles

/**
 * While a readiness run waits for the device, a scrim with a spinner and the presenter's caption
 * covers the route and takes its taps.
 */
@Composable
internal fun TranslatorAppMainComposition.JieliConnectionLoadingOverlay(
    readinessPresenter: JieliDeviceReadinessPresenter,
) {
    val overlayState by readinessPresenter.connectionLoadingOverlayState.collectAsState()
    val state = overlayState ?: return
    // pointerInput is keyed on Unit, so the tracker is made once while the scrim stays shown and
    // starts over only when the overlay leaves and comes back.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.scrim)
            .pointerInput(Unit) { JieliConnectionLoadingPointerTracker().track(this) },
        contentAlignment = Alignment.Center,
    ) {
        // clip comes before background so the toast colour fills only the rounded card, and
        // padding after both insets the spinner and caption inside it.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.toastBackground)
                .padding(horizontal = 24.dp, vertical = 20.dp),
        ) {
            AppLoadingSpinner(size = 32.dp)
            Text(
                text = state.message,
                color = AppColors.toastForeground,
                textAlign = TextAlign.Center,
                style = AppTextStyles.body.textStyle,
            )
        }
    }
}

/**
 * The readiness dialog (permission, location service, device connection): cancel closes it, confirm
 * runs the action the dialog names.
 */
@Composable
internal fun TranslatorAppMainComposition.JieliReadinessDialogOverlay(
    readinessPresenter: JieliDeviceReadinessPresenter,
    actions: JieliDeviceReadinessPresenterActions,
) {
    val dialogState by readinessPresenter.dialogState.collectAsState()
    val state = dialogState ?: return
    // Confirm passes the actions object in, so the presenter runs the one the dialog names; the
    // overlay has no branch per dialog kind.
    AppConfirmationDialog(
        title = state.title,
        message = state.message,
        cancelTitle = "取消",
        confirmTitle = state.confirmTitle,
        onCancel = JieliReadinessDismiss(readinessPresenter),
        onConfirm = { readinessPresenter.confirmDialog(actions) },
    )
}

/**
 * The network-required dialog has one button; it and the scrim both close it.
 */
@Composable
internal fun TranslatorAppMainComposition.NetworkPreflightDialogOverlay(
    networkPreflightPresenter: NetworkPreflightPresenter,
) {
    val dialogState by networkPreflightPresenter.dialogState.collectAsState()
    val state = dialogState ?: return
    AppConfirmationDialog(
        title = state.title,
        message = state.message,
        cancelTitle = null,
        confirmTitle = state.confirmTitle,
        onCancel = NetworkPreflightDismissFirst(networkPreflightPresenter),
        onConfirm = NetworkPreflightDismissSecond(networkPreflightPresenter),
    )
}

/**
 * The audio-route dialog asks for playback through the earphone; its one button closes it. Without
 * an audio-route presenter nothing is shown.
 */
@Composable
internal fun TranslatorAppMainComposition.JieliAudioRouteDialogOverlay(
    audioRouteReadinessPresenter: JieliAudioRouteReadinessPresenter?,
) {
    // Returning before collectAsState means that with no audio-route presenter no flow is
    // collected at all.
    val presenter = audioRouteReadinessPresenter ?: return
    val dialogState by presenter.dialogState.collectAsState()
    val state = dialogState ?: return
    AppConfirmationDialog(
        title = state.title,
        message = state.message,
        cancelTitle = null,
        confirmTitle = state.confirmTitle,
        onCancel = JieliAudioRouteDismissFirst(presenter),
        onConfirm = JieliAudioRouteDismissSecond(presenter),
    )
}
