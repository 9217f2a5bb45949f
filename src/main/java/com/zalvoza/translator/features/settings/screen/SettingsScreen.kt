/*
 * Renders the settings area, where the caller owns which sub-page is open and passes it in as
 * selectedContentKind. A null selection draws the root page: a device card and the settings list,
 * whose row taps report a SettingsRowKind through onSelectedRowChange. Any non-null kind replaces
 * the whole screen with its sub-page, and each sub-page's back path clears the selection to return
 * to the root. The permissions sub-page keeps its own Bluetooth and location status in local
 * state. It re-reads both on resume and after each permission request, and hands them to
 * SettingsPermissionRow, which picks its colours through permissionStatusColor.
 */
package com.zalvoza.translator.features.settings.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalvoza.translator.R
import com.zalvoza.translator.app.RemoteLegalPageKind
import com.zalvoza.translator.features.onboarding.screen.OnboardingTutorialCarouselView
import com.zalvoza.translator.features.settings.SettingsFeature
import com.zalvoza.translator.features.settings.components.SettingsDeviceCard
import com.zalvoza.translator.features.settings.components.SettingsListSection
import com.zalvoza.translator.features.settings.components.SettingsRowKind
import com.zalvoza.translator.features.settings.ota.JieliOtaUpgradeScreen
import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.features.settings.styling.SettingsSizes
import com.zalvoza.translator.features.settings.styling.SettingsTypography
import com.zalvoza.translator.shared.AppArtwork
import com.zalvoza.translator.shared.AppCard
import com.zalvoza.translator.shared.AppDivider
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appPlainClickable
import com.zalvoza.translator.shared.AppScreen
import com.zalvoza.translator.shared.RemoteWebPageScreen
import kotlinx.coroutines.launch

/**
 * Keeps no navigation state of its own: the parent must store whatever onSelectedRowChange reports
 * and pass it back as selectedContentKind. Otherwise taps on the list or sub-page back actions
 * have no visible effect.
 */
@Composable
fun SettingsRootView(
    feature: SettingsFeature,
    onBack: () -> Unit,
    selectedContentKind: SettingsRowKind?,
    onSelectedRowChange: (SettingsRowKind?) -> Unit,
    shouldAutoStartOta: Boolean = false,
    onAutoStartOtaConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState subscribes for the life of this composition, so a new emission from the
    // device or OTA flows recomposes the card and list with the latest values.
    val deviceStatusPresentation by feature.devicePresentationState.collectAsState()
    val deviceConnected by feature.deviceConnectionState.collectAsState()
    val showsOtaRedDot by feature.otaFeature.notificationRedDot.collectAsState()

    // Only one branch is drawn at a time, so opening a sub-page removes the root column from
    // composition instead of layering over it.
    when (selectedContentKind) {
        null -> AppInteractivePopGestureEnabled(enabled = false, onBack = onBack) {
            Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AppScreen(background = ComposableSingletonsSettingsScreen.settingsPageBackground) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The header's back leaves settings through the caller's onBack. Sub-pages
                    // only reset the selection to null, which keeps the user inside settings.
                    AppPageHeader(title = stringResource(R.string.translator_settings_title), onBack = onBack)
                    Spacer(modifier = Modifier.height(12.dp))
                    // The card only displays the presentation and connection flag; copy feedback
                    // is delegated to feature.presentCopySuccess.
                    SettingsDeviceCard(
                        presentation = deviceStatusPresentation,
                        connected = deviceConnected,
                        onCopySuccess = feature::presentCopySuccess,
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // A tap sends the row's kind straight to onSelectedRowChange. The OTA red-dot
                    // flow decides whether the upgrade row shows its badge.
                    SettingsListSection(
                        onSelect = onSelectedRowChange,
                        showUpgradeBadge = showsOtaRedDot,
                    )

                    Spacer(modifier = Modifier.height(112.dp))
                }
            }
            }
        }
        // When page returns null for this kind, the let block is skipped and the branch draws
        // nothing while the selection stays set. The three legal-page branches below follow the
        // same pattern with their own RemoteLegalPageKind.
        SettingsRowKind.AboutUs ->
            feature.remoteLegalPages.page(RemoteLegalPageKind.AboutUs)?.let { page ->
                RemoteWebPageScreen(
                    page = page,
                    onBack = {
                        onSelectedRowChange(null)
                    },
                    modifier = modifier,
                )
            }
        SettingsRowKind.UserAgreement ->
            feature.remoteLegalPages.page(RemoteLegalPageKind.UserAgreement)?.let { page ->
                RemoteWebPageScreen(
                    page = page,
                    onBack = {
                        onSelectedRowChange(null)
                    },
                    modifier = modifier,
                )
            }
        SettingsRowKind.PrivacyPolicy ->
            feature.remoteLegalPages.page(RemoteLegalPageKind.PrivacyPolicy)?.let { page ->
                RemoteWebPageScreen(
                    page = page,
                    onBack = {
                        onSelectedRowChange(null)
                    },
                    modifier = modifier,
                )
            }
        SettingsRowKind.ContactUs ->
            feature.remoteLegalPages.page(RemoteLegalPageKind.ContactUs)?.let { page ->
                RemoteWebPageScreen(
                    page = page,
                    onBack = {
                        onSelectedRowChange(null)
                    },
                    modifier = modifier,
                )
            }
        SettingsRowKind.VersionUpgrade -> {
            // The OTA screen gets the otaFeature plus the caller's auto-start flag and its
            // consumed callback, so the caller decides when the flag is cleared. Its back path,
            // like every sub-page here, resets the selection.
            JieliOtaUpgradeScreen(
                feature = feature.otaFeature,
                autoStartOnAppear = shouldAutoStartOta,
                onAutoStartConsumed = onAutoStartOtaConsumed,
                onBack = {
                    onSelectedRowChange(null)
                },
                modifier = modifier,
            )
        }
        SettingsRowKind.Permissions -> {
            SettingsPermissionsScreen(
                feature = feature,
                onBack = {
                    onSelectedRowChange(null)
                },
                modifier = modifier,
            )
        }
        SettingsRowKind.ClearHistory -> {
            SettingsClearHistoryScreen(
                feature = feature,
                onBack = {
                    onSelectedRowChange(null)
                },
                modifier = modifier,
            )
        }
        SettingsRowKind.SpeechRate -> {
            SettingsSpeechRateScreen(
                feature = feature,
                onBack = {
                    onSelectedRowChange(null)
                },
                modifier = modifier,
            )
        }
        SettingsRowKind.OnboardingTutorial -> {
            // Completion and back both clear the selection, so finishing the tutorial returns to
            // the root settings list rather than leaving settings.
            OnboardingTutorialCarouselView(
                onComplete = {
                    onSelectedRowChange(null)
                },
                onBack = {
                    onSelectedRowChange(null)
                },
                modifier = modifier,
            )
        }
    }

}

/**
 * Shows one row each for Bluetooth and precise location, reporting the status the feature returns
 * and letting the user request each permission from here.
 */
@Composable
private fun SettingsPermissionsScreen(
    feature: SettingsFeature,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composable, so request coroutines launched from it are cancelled
    // when the screen leaves composition. In that case the re-read after the request does not run.
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both values are read once on first composition and kept across recompositions. Later they
    // change only through refreshAuthorizations or the assignments after a request.
    var bluetoothAuthorization by remember { mutableStateOf(feature.bluetoothAuthorization()) }
    var locationAuthorization by remember { mutableStateOf(feature.locationAuthorization()) }

    // Writing the two delegated states is what triggers recomposition of the rows, which rebuild
    // their presentations from the new values.
    fun refreshAuthorizations() {
        bluetoothAuthorization = feature.bluetoothAuthorization()
        locationAuthorization = feature.locationAuthorization()
    }

    // Re-read both authorizations whenever the screen resumes.
    DisposableEffect(lifecycleOwner, feature) {
        // Only ON_RESUME triggers a refresh, which covers returning from the system settings app
        // or a permission dialog.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshAuthorizations()
            }
        }
        // A lifecycle that is already resumed replays ON_RESUME to a newly added observer, so the
        // statuses are also refreshed right after registration.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops callbacks into a screen that has left
        // composition. Because the effect is keyed on lifecycleOwner and feature, a change to
        // either one re-registers the observer against the new values.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    AppInteractivePopGestureEnabled(enabled = false, onBack = onBack) {
        AppScreen(
            modifier = modifier,
            background = ComposableSingletonsSettingsScreen.settingsPermissionsPageBackground,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppPageHeader(title = stringResource(R.string.translator_settings_permissions_title), onBack = onBack)
                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = stringResource(R.string.translator_settings_permissions_description),
                    color = SettingsColors.textSecondary,
                    style = SettingsTypography.secondaryText.textStyle,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(modifier = Modifier.height(24.dp))

                // The fixed 112 dp height equals two 56 dp permission rows, 2 × 56 = 112. Any
                // added row or taller row needs this height changed too.
                AppCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(112.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        SettingsPermissionRow(
                            presentation = SettingsPermissionRowPresentation.bluetooth(bluetoothAuthorization),
                            onClick = {
                                coroutineScope.launch {
                                    // The status is re-read once the request (or the trip to app
                                    // settings) has finished; the resume refresh catches later
                                    // changes.
                                    feature.requestBluetoothPermissionForSettings()
                                    bluetoothAuthorization = feature.bluetoothAuthorization()
                                }
                            },
                        )
                        AppDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = SettingsColors.cardDivider,
                            thickness = SettingsSizes.hairline,
                        )
                        SettingsPermissionRow(
                            presentation = SettingsPermissionRowPresentation.preciseLocation(locationAuthorization),
                            onClick = {
                                coroutineScope.launch {
                                    // Same pattern as Bluetooth: the state is assigned only after
                                    // the suspending request returns, so the row keeps showing the
                                    // old status while the request is pending.
                                    feature.requestLocationPermissionForSettings()
                                    locationAuthorization = feature.locationAuthorization()
                                }
                            },
                        )
                    }
                }

                Text(
                    text = stringResource(R.string.translator_settings_permissions_footer),
                    color = SettingsColors.textSecondary,
                    style = SettingsTypography.secondaryText.textStyle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                )
            }
        }
    }
}

/**
 * Renders one 56 dp tappable row with a title, a status label and a chevron. Taps go to onClick
 * only while presentation.isActionEnabled is true.
 */
@Composable
internal fun SettingsPermissionRow(
    presentation: SettingsPermissionRowPresentation,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(56.dp)
            .appPlainClickable(
                enabled = presentation.isActionEnabled,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all remaining width, which pushes the status label and chevron to the
        // trailing edge whatever the title length.
        Text(
            text = presentation.title,
            color = SettingsColors.textPrimary,
            style = SettingsTypography.rowTitle.textStyle,
            modifier = Modifier.weight(1f),
        )
        // The status text and chevron share one colour from permissionStatusColor, so both switch
        // together when the status style changes.
        Text(
            text = presentation.statusTitle,
            color = permissionStatusColor(presentation.statusStyle),
            style = SettingsTypography.permissionStatus.textStyle,
            textAlign = TextAlign.End,
        )
        // The left chevron asset is rotated 180 degrees to point right, so no separate right-arrow
        // artwork is needed. It has no content description, which leaves the status text as the
        // row's readable content.
        Image(
            painter = painterResource(AppArtwork.chevronLeft),
            contentDescription = null,
            colorFilter = ColorFilter.tint(permissionStatusColor(presentation.statusStyle)),
            modifier = Modifier
                .padding(start = 8.dp)
                .size(16.dp)
                .graphicsLayer(rotationZ = 180f),
        )
    }
}

/**
 * Because this is a when expression over the status style, adding a new
 * SettingsPermissionStatusStyle value will not compile until it gets a colour here.
 */
private fun permissionStatusColor(style: SettingsPermissionStatusStyle): Color =
    when (style) {
        SettingsPermissionStatusStyle.Authorized -> SettingsColors.permissionStatusAuthorized
        SettingsPermissionStatusStyle.Unauthorized -> SettingsColors.permissionStatusUnauthorized
    }
