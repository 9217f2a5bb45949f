/*
 * Shows a page that reads and sets the device's music-stream volume through AudioManager, with an
 * optional switch for low-volume auto prompts. SettingsVolumeScreen keeps the maximum and current
 * level as Compose int states. It refreshes them from AudioManager whenever the system settings
 * provider reports a change, and writes new levels back when the slider reports one.
 * VolumeControlCard turns the pair into a percentage label and passes it to MediaVolumeSlider. The
 * slider maps touch x positions to levels through mediaVolumeLevel and draws its track and thumb
 * on a Canvas. A tone player is started and stopped with the screen's lifecycle.
 */
package com.zalvoza.translator.features.settings.screen

import android.content.Context
import android.database.ContentObserver
import android.graphics.Paint
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.zalvoza.translator.features.settings.styling.SettingsColors
import com.zalvoza.translator.features.settings.styling.SettingsTypography
import com.zalvoza.translator.services.audio.volume.MediaVolumePromptPresenting
import com.zalvoza.translator.shared.AppColors
import com.zalvoza.translator.shared.AppInteractivePopGestureEnabled
import com.zalvoza.translator.shared.AppPageHeader
import com.zalvoza.translator.shared.AppScreen

import kotlin.math.roundToInt

/**
 * Converts a 0..1 fraction into a stream level. The fraction is clamped first and a negative
 * maximum is treated as 0, and the product is rounded to the nearest integer. For example, 0.5 of
 * 15 gives 7.5, which rounds to 8; 1.3 of 15 clamps to 1 and gives 15; any fraction of -1 gives 0.
 */
fun mediaVolumeLevel(progress: Float, maximumVolume: Int): Int {
    return (progress.coerceIn(0f, 1f) * maximumVolume.coerceAtLeast(0)).roundToInt()
}

@Composable
fun SettingsVolumeScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    autoPromptPresenter: MediaVolumePromptPresenting? = null,
) {
    // The application context is used so that the remembered AudioManager and tone player do not
    // hold onto the hosting activity.
    val context = LocalContext.current.applicationContext
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    val tonePlayer = remember(context) { VolumeAdjustTonePlayer(context) }
    // Kept as state because refreshVolume can replace it later. It is clamped to at least 0 so
    // that the coerceIn(0, max) calls never get an inverted range, which would throw.
    val maximumVolume = remember(audioManager) {
        mutableIntStateOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(0))
    }
    // Read synchronously so the first frame already shows the real level. It depends on
    // maximumVolume having been created just above.
    val currentVolume = remember(audioManager) {
        mutableIntStateOf(
            audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC)
                .coerceIn(0, maximumVolume.intValue),
        )
    }

    DisposableEffect(context, audioManager) {
        val handler = Handler(Looper.getMainLooper())
        // System volume changes are published through the system settings provider.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                refreshVolume(
                    audioManager = audioManager,
                    maximumVolume = maximumVolume,
                    currentVolume = currentVolume,
                )
            }
        }
        // Passing true also reports changes under child URIs of Settings.System. Any such change,
        // not only a volume change, triggers a full re-read of both values.
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            observer,
        )
        // Re-reads once right after registering, so a change made after the states were created
        // but before the observer existed is not missed.
        refreshVolume(
            audioManager = audioManager,
            maximumVolume = maximumVolume,
            currentVolume = currentVolume,
        )
        // Unregistering here stops the provider from calling back into states that no longer
        // belong to a live screen.
        onDispose {
            context.contentResolver.unregisterContentObserver(observer)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The player runs while the screen is resumed and is stopped both on ON_STOP and when the
    // screen leaves composition. A pause without a stop leaves it running.
    DisposableEffect(lifecycleOwner, tonePlayer) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> tonePlayer.start()
                Lifecycle.Event.ON_STOP -> tonePlayer.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        tonePlayer.start()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            tonePlayer.stop()
        }
    }

    AppInteractivePopGestureEnabled(
        onBack = onBack,
    ) {
        AppScreen(
            modifier = modifier,
            background = ComposableSingletonsSettingsScreen.settingsPageBackground,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppPageHeader(title = "媒体音量", onBack = onBack)
                // Flag 0 asks the system for neither its volume panel nor a feedback sound. The
                // local state is updated at once so the slider follows the finger; the content
                // observer later overwrites it with the level the system actually stored.
                VolumeControlCard(
                    volume = currentVolume.intValue,
                    maximumVolume = maximumVolume.intValue,
                    onVolumeChange = { volume ->
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                        currentVolume.intValue = volume
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
                // The prompt card appears only when a presenter is passed in, and the parameter
                // defaults to null.
                if (autoPromptPresenter != null) {
                    MediaVolumeAutoPromptCard(
                        autoPromptPresenter = autoPromptPresenter,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                    )
                }
            }
        }
    }
}

/**
 * Reads the maximum first and clamps the current level to it, so the current level never exceeds
 * the maximum. For example, a maximum of 0 forces the current level to 0.
 */
internal fun refreshVolume(
    audioManager: AudioManager,
    maximumVolume: androidx.compose.runtime.MutableIntState,
    currentVolume: androidx.compose.runtime.MutableIntState,
) {
    val nextMaximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(0)
    maximumVolume.intValue = nextMaximumVolume
    currentVolume.intValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, nextMaximumVolume)
}

@Composable
private fun VolumeControlCard(
    volume: Int,
    maximumVolume: Int,
    onVolumeChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, 7 of 15 gives 46.67, which rounds to 47%. A maximum of 0 shows 0% instead of
    // dividing by zero, which would give NaN and make roundToInt throw.
    val percentage = if (maximumVolume > 0) {
        ((volume.toFloat() / maximumVolume.toFloat()) * 100f).roundToInt()
    } else {
        0
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Text(
                text = "媒体音量",
                style = SettingsTypography.rowTitle.textStyle,
                color = SettingsColors.textPrimary,
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "$percentage%",
                style = SettingsTypography.permissionStatus.textStyle,
                color = SettingsColors.textPrimary,
            )
        }
        MediaVolumeSlider(
            volume = volume,
            maximumVolume = maximumVolume,
            onVolumeChange = onVolumeChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp),
        )
    }
}

@Composable
private fun MediaVolumeSlider(
    volume: Int,
    maximumVolume: Int,
    onVolumeChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filled by onSizeChanged. It stays 0 until the first layout, so touches before measurement
    // are ignored by updateFromX.
    val widthPx = remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the long-running gesture coroutine see the newest volume and
    // callback without restarting the gesture.
    val latestVolume = rememberUpdatedState(volume)
    val updateVolume = rememberUpdatedState(onVolumeChange)

    // Maps a touch x coordinate to a level. For example, with a width of 300 px and a maximum of
    // 15, x = 150 gives 0.5, which becomes 8; x = -20 clamps to 0. The callback fires only when
    // the level differs from the last known one, so small moves within one step do not repeat
    // setStreamVolume calls.
    fun updateFromX(x: Float) {
        val width = widthPx.intValue
        if (width <= 0 || maximumVolume <= 0) return
        val nextVolume = mediaVolumeLevel(
            progress = (x / width.toFloat()).coerceIn(0f, 1f),
            maximumVolume = maximumVolume,
        )
        if (nextVolume != latestVolume.value) {
            updateVolume.value(nextVolume)
        }
    }

    Box(
        modifier = modifier
            .semantics {
                // steps counts the positions between the two ends. A maximum of 15 gives 14 steps,
                // which means 16 selectable values from 0 to 15.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = volume.toFloat(),
                    range = 0f..maximumVolume.toFloat(),
                    steps = (maximumVolume - 1).coerceAtLeast(0),
                )
                // Accessibility services set the level directly. The requested value is rounded
                // and clamped, and returning false reports that the action was not handled when
                // the stream has no range.
                setProgress { progress ->
                    if (maximumVolume > 0) {
                        updateVolume.value(progress.roundToInt().coerceIn(0, maximumVolume))
                        true
                    } else {
                        false
                    }
                }
            }
            .onSizeChanged { widthPx.intValue = it.width }
            .pointerInput(widthPx.intValue, maximumVolume) {
                // A press jumps straight to the touched position. The loop then follows only that
                // pointer's id until it is lifted or disappears. Every change is consumed so that
                // enclosing handlers that check consumption ignore the drag.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    updateFromX(down.position.x)
                    down.consume()

                    var pointer = down
                    while (true) {
                        val event = awaitPointerEvent()
                        // If the tracked pointer is absent from an event, the gesture ends without
                        // consuming anything further.
                        val change = event.changes.firstOrNull { it.id == pointer.id } ?: break
                        if (!change.pressed) {
                            change.consume()
                            break
                        }
                        updateFromX(change.position.x)
                        change.consume()
                        pointer = change
                    }
                }
            },
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val trackHeight = 4.dp.toPx()
            val thumbRadius = 12.dp.toPx()
            val centerY = size.height / 2f
            // Coerced to at least 1 so the track keeps a non-zero width before the real size is
            // known.
            val width = size.width.coerceAtLeast(1f)
            val progress = if (maximumVolume > 0) volume.toFloat() / maximumVolume.toFloat() else 0f
            val progressX = width * progress
            // Clamps the thumb centre to the range thumbRadius..width - thumbRadius so the whole
            // circle stays inside the canvas. For example, with a width of 300 px and a radius of
            // 36 px, progress 0 puts the centre at 36 and progress 1 puts it at 264. The filled
            // bar, by contrast, spans the full 0..300.
            val thumbX = (progressX - thumbRadius).coerceIn(0f, (width - thumbRadius * 2f).coerceAtLeast(0f)) + thumbRadius

            drawRoundRect(
                color = SettingsColors.background,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(width, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            drawRoundRect(
                color = AppColors.brandPrimary,
                topLeft = Offset(0f, centerY - trackHeight / 2f),
                size = Size(progressX, trackHeight),
                cornerRadius = CornerRadius(trackHeight / 2f, trackHeight / 2f),
            )
            // A platform Paint is used so that setShadowLayer can give the thumb a blurred drop
            // shadow. The shadow has a 6 dp blur, sits 2 dp lower, and is black at alpha 26 of
            // 255.
            drawIntoCanvas { canvas ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = android.graphics.Color.WHITE
                    setShadowLayer(
                        6.dp.toPx(),
                        0f,
                        2.dp.toPx(),
                        android.graphics.Color.argb(26, 0, 0, 0),
                    )
                }
                canvas.nativeCanvas.drawCircle(thumbX, centerY, thumbRadius, paint)
            }
        }
    }
}

@Composable
private fun MediaVolumeAutoPromptCard(
    autoPromptPresenter: MediaVolumePromptPresenting,
    modifier: Modifier = Modifier,
) {
    // Subscribes for as long as the card is composed, and recomposes the switch on each emitted
    // value.
    val autoPromptEnabled = autoPromptPresenter.autoPromptEnabled.collectAsState()
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(SettingsColors.cardBackground)
            .padding(16.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "低音量自动检测",
                style = SettingsTypography.rowTitle.textStyle,
                color = SettingsColors.textPrimary,
            )
            Text(
                text = "打开后设备与APP连接时若音量较低将进行主动提示",
                style = SettingsTypography.permissionStatus.textStyle,
                color = SettingsColors.permissionStatusAuthorized,
            )
        }
        // The switch stays disabled until the stored setting has been loaded.
        Switch(
            checked = autoPromptEnabled.value == true,
            onCheckedChange = { enabled ->
                autoPromptPresenter.setAutoPromptEnabled(enabled)
            },
            enabled = autoPromptEnabled.value != null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AppColors.brandPrimary,
                checkedBorderColor = AppColors.brandPrimary,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = AppColors.statusDisconnected,
                uncheckedBorderColor = AppColors.statusDisconnected,
            ),
        )
    }
}
