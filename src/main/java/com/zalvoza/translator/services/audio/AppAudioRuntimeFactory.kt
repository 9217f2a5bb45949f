/*
 * Builds the app's audio runtime for a chosen backend. For the System backend it needs a Context.
 * From that Context it wires a microphone permission check, with an optional requester, into a
 * capture preflight and hands it to SystemAudioRuntime.create. The Jieli backend cannot be built
 * here. A second entry point builds a system runtime from parts the caller supplies.
 */
package com.zalvoza.translator.services.audio

import android.content.Context

import com.zalvoza.translator.services.audio.core.AudioCapturePreflightChecking
import com.zalvoza.translator.services.audio.system.SystemAppAudioSessionController
import com.zalvoza.translator.services.audio.system.SystemAudioCapturePreflight
import com.zalvoza.translator.services.audio.system.SystemAudioRuntime
import com.zalvoza.translator.services.audio.system.SystemMicrophonePermission
import com.zalvoza.translator.services.audio.system.SystemMicrophonePermissionRequester

object AppAudioRuntimeFactory {
    fun makeRuntime(
        backend: AppAudioBackend = AppAudioBackend.System,
        context: Context? = null,
        microphonePermissionRequester: SystemMicrophonePermissionRequester? = null,
    ): AppAudioRuntime {
        return when (backend) {
            AppAudioBackend.System -> {
                // A missing context fails with IllegalArgumentException before anything is
                // created.
                requireNotNull(context) { "System audio runtime requires Android Context for microphone permission preflight" }
                SystemAudioRuntime.create(
                    context = context,
                    capturePreflight = SystemAudioCapturePreflight(
                        permission = SystemMicrophonePermission(
                            context = context,
                            permissionRequester = microphonePermissionRequester,
                        ),
                    ),
                )
            }
            AppAudioBackend.Jieli -> {
                // Always throws IllegalStateException for this backend.
                error("JieLi audio runtime must be created from JieliAppRuntime")
            }
        }
    }

    /**
     * Calls the constructor directly with a caller-supplied preflight and session controller, so
     * no Context is needed.
     */
    fun makeSystemRuntime(
        capturePreflight: AudioCapturePreflightChecking,
        audioSessionController: SystemAppAudioSessionController,
    ): AppAudioRuntime {
        return SystemAudioRuntime(
            capturePreflight = capturePreflight,
            audioSessionController = audioSessionController,
        )
    }
}
