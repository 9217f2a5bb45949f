/*
 * Connects JieliBluetoothConnectionService to StandInEarphone until the state is RcspReady. It
 * then builds AndroidJieliCaptureChannel over that session and checks that a generated WAV tone
 * comes out as PCM16 in a Pcm16RingBuffer. The tone reaches the earphone through the
 * standin.jieli.recordFile system property, which tearDown clears. Capture runs between
 * acquireCapture and releaseCapture on the returned lease. The first test checks the level and
 * pitch of the samples. The second first starts a recording directly and expects capture to
 * deliver anyway.
 */
package com.zalvoza.translator.services.audio

import com.jieli.bluetooth.bean.record.RecordParam
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.jieli.bluetooth.standin.StandInEarphone
import com.zalvoza.translator.services.audio.jieli.AndroidJieliCaptureChannel
import com.zalvoza.translator.services.audio.jieli.JieliSdkRecordOperator
import com.zalvoza.translator.services.jieli.connection.JieliBluetoothConnectionService
import com.zalvoza.translator.services.jieli.connection.JieliConnectionState
import com.zalvoza.translator.services.jieli.connection.JieliDeviceCandidateFilter
import com.zalvoza.translator.services.jieli.connection.JieliScanCoordinator
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus
import com.zalvoza.translator.services.jieli.connection.JieliTargetProduct
import com.zalvoza.translator.services.jieli.core.JieliSdkManager
import com.zalvoza.translator.services.recognition.Pcm16RingBuffer
import com.zalvoza.translator.writeTone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The recogniser's capture path: the earphone records (the stand-in sends Opus packets of a 440 Hz
 * tone), the channel decodes them, and 16 kHz PCM16 reaches the ring buffer.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidJieliCaptureChannelTest {
    /**
     * Rewritten by connect in each test and deleted in tearDown.
     */
    private val tone: File = File.createTempFile("tone", ".wav")
    /**
     * Both are set in connect. tearDown uses service without a check, so every test must call
     * connect.
     */
    private lateinit var service: JieliBluetoothConnectionService
    private lateinit var sdk: JieliSdkManager

    @After
    fun tearDown() {
        service.release()
        StandInEarphone.reset()
        System.clearProperty("standin.jieli.recordFile")
        tone.delete()
    }

    private suspend fun connect(): AndroidJieliCaptureChannel {
        // The tone and the property are in place before StandInEarphone.reset and the SDK creation
        // that follow.
        writeTone(tone, seconds = 2)
        System.setProperty("standin.jieli.recordFile", tone.path)
        StandInEarphone.reset()
        sdk = JieliSdkManager.create(RuntimeEnvironment.getApplication())
        service = JieliBluetoothConnectionService(sdk, JieliDeviceCandidateFilter(JieliTargetProduct(1, 1)))
        // preflight always reports Ready, so the scan starts. The wait allows five seconds to
        // reach RcspReady.
        JieliScanCoordinator(preflight = { JieliScanPreflightStatus.Ready }, scanner = service).scanIfReady()
        withTimeout(5_000) { service.state.first { it is JieliConnectionState.RcspReady } }
        // sessionProvider reads readySession each time it is called, rather than capturing a
        // session now. The operator wraps the RecordOpImpl instance for this SDK's rcspOp.
        return AndroidJieliCaptureChannel(
            sessionProvider = { service.readySession },
            operatorFactory = { JieliSdkRecordOperator(RecordOpImpl.getInstance(sdk.rcspOp)) },
        )
    }

    @Test
    fun opusFromTheEarphoneBecomes16kHzPcmInTheBuffer() = runBlocking {
        val channel = connect()
        val buffer = Pcm16RingBuffer()

        val lease = channel.acquireCapture(generation = 1, audioBuffer = buffer)
        // 16,000 bytes of PCM16 is 8,000 samples, or 0.5 s at 16 kHz.
        withTimeout(10_000) { while (buffer.snapshot.bufferedBytes < 16_000) delay(20) }
        val pcm = buffer.read(16_000)
        channel.releaseCapture(lease)

        assertEquals(16_000, pcm.size)
        // Decodes the bytes as little-endian signed 16-bit samples.
        val samples = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // Skips the first 1,600 samples (0.1 s) so that onset does not skew the level and pitch
        // checks.
        val steady = samples.copyOfRange(1_600, samples.size)
        // An RMS above 3,000 on the 16-bit scale rules out silence or near-silence.
        val rms = sqrt(steady.sumOf { it.toDouble() * it } / steady.size)
        assertTrue("rms $rms", rms > 3_000)
        // Counted at 16 kHz, the zero crossings give back the tone's 440 Hz.
        val crossings = (1 until steady.size).count { (steady[it - 1] < 0) != (steady[it] < 0) }
        // 6,400 steady samples last 0.4 s. A 440 Hz tone crosses zero twice per cycle, about 352
        // times, and 352 / 2 / 0.4 gives 440. A result within ±25 Hz passes.
        assertEquals(440.0, crossings / 2.0 / (steady.size / 16_000.0), 25.0)
    }

    @Test
    fun aRecordingTheEarphoneIsAlreadyRunningIsTakenOver() = runBlocking<Unit> {
        val channel = connect()
        // Starts a recording directly through RecordOpImpl before the channel acquires capture.
        // The RecordParam values are passed through unexamined.
        RecordOpImpl.getInstance(sdk.rcspOp).startRecord(StandInEarphone.device(), RecordParam(2, 16, 1), null)
        val buffer = Pcm16RingBuffer()

        val lease = channel.acquireCapture(generation = 1, audioBuffer = buffer)
        // The only check is that 16,000 bytes arrive within 10 s. A timeout fails the test.
        withTimeout(10_000) { while (buffer.snapshot.bufferedBytes < 16_000) delay(20) }
        channel.releaseCapture(lease)
    }
}
