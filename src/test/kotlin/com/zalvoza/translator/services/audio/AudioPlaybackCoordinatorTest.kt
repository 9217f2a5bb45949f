/*
 * Checks AudioPlaybackCoordinator's queue with a FakePlayer that emits its events synchronously.
 * The coordinator works on Dispatchers.Default, so each call is followed by waitForIdleForTesting
 * before anything is asserted. The coordinator's own events are collected into events and compared
 * as "<event class> <itemID>" strings. Requests default to one "translation" context, and each
 * file path is derived from its item id.
 */
package com.zalvoza.translator.services.audio

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The playback queue rules: automatic slots play in slot order, manual play interrupts and clears,
 * stopping a context stops its playback, an invalidated context takes nothing more.
 */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackCoordinatorTest {
    /**
     * Records each path with its token and reports Started at once. stopPlayback reports Stopped
     * for the last path, and finishLast reports Finished to simulate the end of a file.
     */
    private class FakePlayer : AppAudioPlaying {
        override var onPlaybackEvent: ((AppAudioPlaybackEvent) -> Unit)? = null
        val played = CopyOnWriteArrayList<Pair<String, AudioPlaybackToken>>()

        override fun playAudio(filePath: String, token: AudioPlaybackToken, playbackTraceID: String?) {
            played += filePath to token
            onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Started(filePath, token))
        }

        override fun stopPlayback() {
            played.lastOrNull()?.let { (path, token) -> onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Stopped(path, token)) }
        }

        fun finishLast() {
            val (path, token) = played.last()
            onPlaybackEvent?.invoke(AppAudioPlaybackEvent.Finished(path, token))
        }
    }

    private val player = FakePlayer()
    private val coordinator = AudioPlaybackCoordinator(player, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    /**
     * Appended from the coordinator's threads and read on the test thread, hence a thread-safe
     * list.
     */
    private val events = CopyOnWriteArrayList<CoordinatedAudioPlaybackEvent>()
    private val context = AudioPlaybackContext(AudioPlaybackContextScope("translation"), 1)

    init {
        // Runs after the field initializers, so the coordinator already exists when its listener
        // is set.
        coordinator.onPlaybackEvent = { events += it }
    }

    /**
     * The path "/audio/<itemID>.wav" lets playedPaths name the items. order is the slot order used
     * by registered automatic slots.
     */
    private fun request(itemID: String, order: Int, intent: AudioPlaybackIntent = AudioPlaybackIntent.Automatic, context: AudioPlaybackContext = this.context) =
        AudioPlaybackRequest(context, itemID, order, "/audio/$itemID.wav", intent)

    private fun playedPaths() = player.played.map { it.first }

    /**
     * Finishing triggers the coordinator's next step asynchronously, so the test waits for it to
     * settle before asserting.
     */
    private fun finishAndSettle() {
        player.finishLast()
        coordinator.waitForIdleForTesting()
    }

    @Test
    fun automaticSlotsPlayInSlotOrderWhateverOrderTheAudioArrives() {
        // Slots 1 and 2 are registered, so b (slot 2) has to wait for a (slot 1) even though b
        // arrives first.
        coordinator.registerAutomaticPlaybackSlot(context, "a", 1)
        coordinator.registerAutomaticPlaybackSlot(context, "b", 2)

        coordinator.enqueueAutomatic(request("b", 2))
        coordinator.waitForIdleForTesting()
        assertEquals(emptyList<String>(), playedPaths())

        coordinator.enqueueAutomatic(request("a", 1))
        coordinator.waitForIdleForTesting()
        assertEquals(listOf("/audio/a.wav"), playedPaths())

        finishAndSettle()
        assertEquals(listOf("/audio/a.wav", "/audio/b.wav"), playedPaths())
        finishAndSettle()
        assertEquals(
            listOf("Started a", "Finished a", "Started b", "Finished b"),
            events.map { "${it::class.simpleName} ${it.request.itemID}" },
        )
    }

    @Test
    fun manualPlayInterruptsTheCurrentAudioAndClearsTheQueue() {
        // No slots are registered here, so a starts at once and b waits behind it.
        coordinator.enqueueAutomatic(request("a", 1))
        coordinator.enqueueAutomatic(request("b", 2))
        coordinator.waitForIdleForTesting()

        // The manual request stops a and drops b. After history finishes nothing else plays, which
        // proves b was cleared rather than delayed.
        coordinator.playManual(request("history", 0, AudioPlaybackIntent.Manual))
        coordinator.waitForIdleForTesting()
        finishAndSettle()

        assertEquals(listOf("/audio/a.wav", "/audio/history.wav"), playedPaths())
        assertEquals(
            listOf("Started a", "Stopped a", "Started history", "Finished history"),
            events.map { "${it::class.simpleName} ${it.request.itemID}" },
        )
    }

    @Test
    fun stoppingAContextEndsItsAudioAndAnInvalidatedContextTakesNoMore() {
        val other = AudioPlaybackContext(AudioPlaybackContextScope("correction"), 1)
        coordinator.enqueueAutomatic(request("a", 1))
        coordinator.enqueueAutomatic(request("b", 2))
        coordinator.waitForIdleForTesting()

        // stopAndClear stops a and discards the queued b. The other context's c then plays.
        coordinator.stopAndClear(context)
        coordinator.enqueueAutomatic(request("c", 1, context = other))
        coordinator.waitForIdleForTesting()
        // b went with its context; the next audio is the other context's.
        assertEquals(listOf("/audio/a.wav", "/audio/c.wav"), playedPaths())
        assertEquals("Stopped a", events[1].let { "${it::class.simpleName} ${it.request.itemID}" })

        // Once invalidated, the context's enqueueAutomatic returns false. Finishing c afterwards
        // starts nothing new.
        coordinator.invalidateContext(other)
        assertFalse(coordinator.enqueueAutomatic(request("d", 2, context = other)))
        finishAndSettle()
        assertEquals(listOf("/audio/a.wav", "/audio/c.wav"), playedPaths())
    }

    @Test
    fun stoppingAContextPlaysWhatAnotherContextQueuedMeanwhile() {
        val other = AudioPlaybackContext(AudioPlaybackContextScope("correction"), 1)
        coordinator.enqueueAutomatic(request("a", 1))
        // c is queued behind a while a plays. Stopping a's context lets c start without any
        // further enqueue.
        coordinator.enqueueAutomatic(request("c", 1, context = other))
        coordinator.waitForIdleForTesting()

        coordinator.stopAndClear(context)
        coordinator.waitForIdleForTesting()
        assertEquals(listOf("/audio/a.wav", "/audio/c.wav"), playedPaths())
    }
}
