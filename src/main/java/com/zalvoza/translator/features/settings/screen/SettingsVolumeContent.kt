/*
 * Lays out the volume settings page as a full-size column: a header with the back action, then a
 * padded, evenly spaced column holding an optional auto-prompt card and the volume control card.
 * The volume card gets its values from two shared int states, and each change it reports is
 * clamped, written back to the current-volume state and pushed to the system music stream, so the
 * slider and the device volume move together.
 */
package com.zalvoza.translator.features.settings.screen

import android.media.AudioManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvoza.translator.services.audio.volume.MediaVolumePromptPresenting
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.appFixedBottomPadding

/**
 * 音量设置页内容：标题栏、自动提示卡片（如有）与媒体音量控制卡片。
 */
private class SettingsVolumeContent(
    private val onBack: () -> Unit,
    private val autoPromptPresenter: MediaVolumePromptPresenting?,
    private val maximumVolume: MutableIntState,
    private val currentVolume: MutableIntState,
    private val audioManager: AudioManager,
) {
    @Composable
    fun BoxScope.Content() {
        Column(modifier = Modifier.fillMaxSize()) {
            AppPageHeader(
                title = "音量控制",
                onBack = onBack,
            )
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = 12.dp, bottom = appFixedBottomPadding()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The prompt card appears only when a presenter was supplied; with null the volume
                // card sits alone at the top.
                autoPromptPresenter?.let { presenter ->
                    MediaVolumeAutoPromptCard(
                        presenter = presenter,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Each change clamps the target into 0..maximum, reading the maximum again at that
                // moment rather than using the value from composition; with a maximum of 15, a
                // target of 20 becomes 15 and -3 becomes 0. The clamped value is stored in the
                // shared state before the music stream is set, and flags of 0 ask the system to
                // show no volume panel.
                VolumeControlCard(
                    currentVolume = readCurrentVolume(currentVolume),
                    maximumVolume = readMaximumVolume(maximumVolume),
                    onVolumeChange = { targetVolume ->
                        val clampedVolume =
                            targetVolume.coerceIn(
                                minimumValue = 0,
                                maximumValue = readMaximumVolume(maximumVolume),
                            )
                        writeCurrentVolume(currentVolume, clampedVolume)
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            clampedVolume,
                            0,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
