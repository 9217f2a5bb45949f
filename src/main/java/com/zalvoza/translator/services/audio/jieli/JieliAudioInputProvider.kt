/*
 * Drives audio capture from a device session and publishes it as a provider of frames and
 * recording state. startRecording builds an Opus decoder and a recording session under stateLock,
 * wraps them in a lease, and then starts that lease on the recording channel outside the lock.
 * Decoded PCM is adapted into frames on audioFrames, and decoder or session errors fail the
 * session and pass its lease to the channel. A fresh token per start, together with identity
 * checks on the lease, keeps late callbacks, lease releases and stops from a replaced session from
 * overwriting newer state. recordingState goes Idle, Starting, Running, then Cleaning and back to
 * Idle on stop, or to Failed.
 */
package com.zalvoza.translator.services.audio.jieli

import com.zalvoza.translator.services.audio.core.AudioInputError
import com.zalvoza.translator.services.audio.core.AudioInputFrame
import com.zalvoza.translator.services.audio.core.AudioInputProvider
import com.zalvoza.translator.services.audio.core.AudioInputState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceSession
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class JieliAudioInputProvider(
    private val sessionProvider: () -> JieliDeviceSession?,
    private val decoderFactory: () -> JieliOpusDecoding,
    private val recordSessionFactory: (JieliDeviceSession, JieliOpusDecoding, (String) -> Unit) -> JieliRecordingSession,
    private val frameAdapter: JieliPcmFrameAdapter = JieliPcmFrameAdapter(),
    private val recordingChannel: JieliRecordingChannel = JieliRecordingChannel(),
    private val recordingStartTimeoutMillis: Long = JieliRecordingChannel.DEFAULT_START_TIMEOUT_MILLIS,
    private val recordingStopTimeoutMillis: Long = JieliRecordingChannel.DEFAULT_STOP_TIMEOUT_MILLIS,
) : AudioInputProvider {
    /**
     * While this is non-null a session is starting or running, and startRecording returns without
     * doing anything.
     */
    private var recordingLease: JieliRecordingChannelLease? = null
    private var decoder: JieliOpusDecoding? = null

    // Identifies the active recording session; callbacks from stale sessions are ignored.
    private var sessionToken: Any? = null

    /**
     * There is no replay and there is room for 16 buffered frames; tryEmit in publishPcm drops a
     * frame once that buffer is full.
     */
    private val mutableAudioFrames = MutableSharedFlow<AudioInputFrame>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    private val mutableAudioErrors = MutableSharedFlow<AudioInputError>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    private val mutableRecordingState = MutableStateFlow<AudioInputState>(AudioInputState.Idle)
    /**
     * Guards recordingLease, decoder, sessionToken and the state changes that decoder, session and
     * lease-release callbacks also make.
     */
    private val stateLock = Any()

    override val audioFrames: SharedFlow<AudioInputFrame> = mutableAudioFrames
    override val audioErrors: SharedFlow<AudioInputError> = mutableAudioErrors
    override val recordingState: StateFlow<AudioInputState> = mutableRecordingState

    override suspend fun startRecording() {
        val currentSessionToken = Any()
        val lease: JieliRecordingChannelLease = synchronized(stateLock) {
            // A second start while a lease exists is a no-op, even if the first start is still
            // inside recordingChannel.start.
            if (recordingLease != null) {
                return
            }
            // With no session, the state becomes Failed and the call returns without throwing.
            val session = sessionProvider() ?: run {
                mutableRecordingState.value = AudioInputState.Failed(
                    "\u6770\u7406\u8bbe\u5907\u672a\u8fde\u63a5\u6216 RCSP \u672a\u5c31\u7eea",
                )
                return
            }
            mutableRecordingState.value = AudioInputState.Starting
            sessionToken = currentSessionToken

            var createdDecoder: JieliOpusDecoding? = null
            val createdLease: JieliRecordingChannelLease
            try {
                val opusDecoder = decoderFactory()
                createdDecoder = opusDecoder
                decoder = opusDecoder
                // Catches an error reported synchronously during start. failCurrentSession has
                // then already set Failed and cleared sessionToken, so the catch below leaves the
                // state alone, releases the decoder and rethrows.
                var decoderError: String? = null
                opusDecoder.start(
                    { pcm -> publishPcm(currentSessionToken, pcm) },
                    { message ->
                        decoderError = message
                        failCurrentSession(currentSessionToken, message)
                    },
                )
                decoderError?.let { throw JieliAudioInputProviderStartException(it) }
                val createdSession = recordSessionFactory(session, opusDecoder) { message ->
                    failCurrentSession(currentSessionToken, message)
                }
                // The release handler clears the fields only while this lease is still the current
                // one, so a late release from an old lease cannot wipe a newer session.
                createdLease = JieliRecordingChannelLease(createdSession, opusDecoder) { releasedLease ->
                    synchronized(stateLock) {
                        if (recordingLease === releasedLease) {
                            recordingLease = null
                            decoder = null
                            sessionToken = null
                        }
                    }
                }
                // From here the lease owns the decoder, so the catch block must not release it.
                createdDecoder = null
                recordingLease = createdLease
            } catch (error: Throwable) {
                // If a failure callback has already cleared the token, the Failed state it set is
                // kept.
                if (sessionToken === currentSessionToken) {
                    decoder = null
                    sessionToken = null
                    mutableRecordingState.value = AudioInputState.Failed(error.message ?: error.toString())
                }
                createdDecoder?.release()
                throw error
            }
            createdLease
        }
        // This runs outside the lock because it suspends for up to the timeout, and a suspension
        // point inside synchronized does not compile.
        try {
            recordingChannel.start(lease, recordingStartTimeoutMillis)
            synchronized(stateLock) {
                // Running is set only if no stop or failure has replaced or cleared the lease in
                // the meantime.
                if (recordingLease === lease) {
                    mutableRecordingState.value = AudioInputState.Running
                }
            }
        } catch (error: Throwable) {
            synchronized(stateLock) {
                if (recordingLease === lease) {
                    recordingLease = null
                    decoder = null
                    sessionToken = null
                }
                // The channel's release of this lease may have cleared it already. A stop or a
                // newer session has moved the state on from Starting, and is left alone.
                if (recordingLease == null && mutableRecordingState.value == AudioInputState.Starting) {
                    mutableRecordingState.value = AudioInputState.Failed(error.message ?: error.toString())
                }
            }
            throw error
        }
    }

    override suspend fun stopRecording() {
        val lease = synchronized(stateLock) {
            // Clearing the token first turns PCM and failure callbacks from this session into
            // stale ones straight away.
            val activeLease = recordingLease
            recordingLease = null
            decoder = null
            sessionToken = null
            if (activeLease != null) mutableRecordingState.value = AudioInputState.Cleaning
            activeLease
        } ?: run {
            // With nothing active, the state is forced to Idle, which also clears an earlier
            // Failed.
            mutableRecordingState.value = AudioInputState.Idle
            return
        }
        recordingChannel.stop(lease, recordingStopTimeoutMillis)
        // compareAndSet leaves alone any state that a newer start has set while the channel was
        // stopping.
        mutableRecordingState.compareAndSet(AudioInputState.Cleaning, AudioInputState.Idle)
    }

    private fun publishPcm(token: Any, pcm: ByteArray) {
        synchronized(stateLock) {
            if (sessionToken === token) {
                // Emitting under the lock stops a frame from a session going out after a stop has
                // cleared its token.
                mutableAudioFrames.tryEmit(frameAdapter.adapt(pcm))
            }
        }
    }

    private fun failCurrentSession(token: Any, message: String) {
        val activeLease = synchronized(stateLock) {
            // Only the first failure of the current session acts; later or stale reports are
            // ignored.
            if (sessionToken !== token) return
            val activeLease = recordingLease
            recordingLease = null
            decoder = null
            sessionToken = null
            mutableRecordingState.value = AudioInputState.Failed(message)
            activeLease
        }
        // The lease is null when the failure arrives during start, before the lease is stored, so
        // only the state changes.
        activeLease?.let { recordingChannel.fail(it) }
    }
}
