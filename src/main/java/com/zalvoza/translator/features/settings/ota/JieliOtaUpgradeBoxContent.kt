/*
 * Draws the OTA upgrade page body inside a Box: a header whose back action can be suppressed, then
 * a scrollable column of two version cards. The cards read the shared view state on each
 * recomposition. Upgrade clicks go straight to the feature's software or hardware start method.
 */
package com.zalvoza.translator.features.settings.ota

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appFixedBottomPadding

/**
 * Holds the inputs captured when the content is built; shouldBlockBack is a fixed value for this
 * instance, so a changed blocking flag only takes effect through a new instance.
 */
internal class JieliOtaUpgradeBoxContent(
    private val shouldBlockBack: Boolean,
    private val onBack: () -> Unit,
    private val feature: JieliOtaFeature,
    private val stateDelegate: State<JieliOtaViewState>
) {
    @Composable
    operator fun invoke(
        scope: BoxScope
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppPageHeader(
                title = "版本升级",
                onBack = {
                    // Back navigation is ignored while an upgrade must not be interrupted
                    if (!shouldBlockBack) {
                        onBack()
                    }
                }
            )
            // The inner column fills the space left below the header, scrolls vertically, and
            // keeps its bottom clear with the shared fixed bottom padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 12.dp, bottom = appFixedBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Reading stateDelegate.value inside composition makes both cards recompose
                // whenever the view state changes.
                JieliOtaVersionCard(
                    name = "软件版本",
                    currentVersion = stateDelegate.value.softwareCurrentVersion,
                    latestVersion = stateDelegate.value.softwareLatestVersion,
                    showUpgradeButton = stateDelegate.value.showsSoftwareUpgradeButton,
                    onUpgradeClick = feature::startSoftwareUpgrade
                )
                // Hardware versions may be null and are then shown as "--", while software
                // versions are passed through unchanged.
                JieliOtaVersionCard(
                    name = "硬件版本",
                    currentVersion = stateDelegate.value.hardwareCurrentVersion ?: "--",
                    latestVersion = stateDelegate.value.hardwareLatestVersion ?: "--",
                    showUpgradeButton = stateDelegate.value.showsHardwareUpgradeButton,
                    onUpgradeClick = feature::startHardwareUpgrade
                )
            }
        }
    }
}
