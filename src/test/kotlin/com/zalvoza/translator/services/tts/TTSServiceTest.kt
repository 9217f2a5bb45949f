/*
 * Tests speech synthesis against a StandInServer, with the audio written to a fresh temporary
 * directory so the test can inspect exactly what was stored. TTSService is built through
 * AIServiceConfiguration with a chosen API key, and PrimaryTTSService is given an explicit
 * configuration for its chunked protocol. tearDown stops the server and deletes the directory
 * after every test.
 */
package com.zalvoza.translator.services.tts

import com.zalvoza.translator.services.AIServiceConfiguration
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/**
 * Synthesis through the stand-in TTS servers (espeak-ng) on loopback: the audio is stored as a
 * file whose duration is read back, and a server error surfaces as TTSServiceError.
 */
@RunWith(RobolectricTestRunner::class)
class TTSServiceTest {
    private val server = StandInServer.start(0)
    private val directory: File = Files.createTempDirectory("tts-test").toFile()

    @After
    fun tearDown() {
        server.stop()
        directory.deleteRecursively()
    }

    /**
     * Each call builds a service for the given key against the server's /tts/speech route, storing
     * audio in this test's directory.
     */
    private fun gateway(apiKey: String) = TTSService(
        configuration = AIServiceConfiguration.makeTTSConfiguration(apiKey, "${server.url()}/tts/speech"),
        fileStore = TTSAudioFileStore(directory),
    )

    @Test
    fun synthesisStoresAWavFileWhoseDurationIsReadBack() = runBlocking {
        val synthesis = gateway("test-key").synthesize(TTSRequest("item-1", "Good morning, how are you today?", "en"))

        // fileURL is used directly as a file path, and the file must sit right inside the test
        // directory.
        val file = File(synthesis.audioFile.fileURL)
        assertEquals(directory, file.parentFile)
        assertTrue(file.name.endsWith(".wav"))
        // The reported size must match the bytes actually on disk.
        assertEquals(file.length(), synthesis.audioFile.fileSizeBytes)
        val duration = requireNotNull(synthesis.durationSeconds)
        // 24 kHz mono PCM16 after a 44-byte header, as the request asked.
        assertEquals((file.length() - 44) / 48_000.0, duration, 0.01)
        // The wide range allows for variation in speaking rate and only catches a duration that is
        // badly off.
        assertTrue("spoken sentence lasts about two seconds, was $duration", duration in 1.0..4.0)
    }

    @Test
    fun primaryProtocolChunksAreJoinedIntoOneFile() = runBlocking {
        // outputFormat asks for wav.
        val service = PrimaryTTSService(
            configuration = PrimaryTTSConfiguration("test-key", "${server.url()}/api/v3/tts/unidirectional", "seed-tts-2.0", "speaker", outputFormat = "wav"),
            fileStore = TTSAudioFileStore(directory),
        )

        val synthesis = service.synthesize(TTSRequest("item-2", "This sentence is long enough to need several chunks of audio.", "en"))

        assertEquals(11, synthesis.characters)
        // A duration over 2 s for this sentence is what shows that more than one chunk of audio
        // ended up in the single file.
        assertTrue(requireNotNull(synthesis.durationSeconds) > 2.0)
    }

    @Test
    fun aServerErrorSurfacesAsRequestFailed() = runBlocking {
        try {
            // fail() runs only if this call returns instead of throwing.
            gateway("").synthesize(TTSRequest("item-3", "Hello", "en"))
            fail("a request without a key must fail")
        } catch (error: TTSServiceError.RequestFailed) {
            // The detail is a fixed prefix, then the HTTP status, then the server's message.
            assertEquals("语音合成请求失败（HTTP 401）: missing API key", error.detail)
        }
        // A failed synthesis must leave no file, partial or empty, in the store's directory.
        assertEquals(emptyList<String>(), directory.list().orEmpty().toList())
    }
}
