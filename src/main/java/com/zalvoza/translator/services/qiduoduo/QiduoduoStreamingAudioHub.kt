/*
 * Buffers streamed PCM audio per turn so one thread can produce chunks while another blocks
 * reading them. The hub maps turn IDs to StreamingTurn objects and file paths to turn IDs, both
 * guarded by one hub lock; each turn guards its own queue with a separate monitor. A producer
 * calls appendPCM and then finishTurn. A consumer finds the turn with turnForPath and calls read
 * until it gets Ended, Discarded or Timeout. Registering an existing ID, discardTurn and
 * discardAll all discard the affected turns, which wakes any blocked readers.
 */
package com.zalvoza.translator.services.qiduoduo

class QiduoduoStreamingAudioHub(
    private val maxBufferedBytesPerTurn: Int = DEFAULT_MAX_BUFFERED_BYTES_PER_TURN,
) {
    /**
     * Outcomes of one read: a chunk, the end of a finished stream, an expired wait, or a discarded
     * turn.
     */
    sealed interface StreamRead {
        data class Chunk(val pcm: ByteArray) : StreamRead
        data object Ended : StreamRead
        data object Timeout : StreamRead
        data object Discarded : StreamRead
    }

    class StreamingTurn internal constructor(
        val turnID: String,
        val filePath: String,
        private val maxBufferedBytes: Int,
    ) {
        private val monitor = Object()
        private val chunks = ArrayDeque<ByteArray>()
        private var bufferedBytes = 0
        private var finished = false
        private var discarded = false
        private var overflowLogged = false

        /**
         * Returns false once the turn is finished or discarded, so late audio is refused. An empty
         * array returns true without taking the monitor.
         */
        fun append(pcm: ByteArray): Boolean {
            if (pcm.isEmpty()) {
                return true
            }

            synchronized(monitor) {
                if (finished || discarded) {
                    return false
                }

                // Oldest chunks are dropped first. With a limit of 10, queued chunks of 3 and 5,
                // and an incoming 4: 8+4 > 10, dropping the 3 leaves 5+4 = 9, and the 4 is queued.
                // A chunk larger than the limit empties the queue and is still added.
                if (bufferedBytes + pcm.size > maxBufferedBytes) {
                    overflowLogged = true

                    // Drop the oldest chunks until the incoming one fits.
                    while (chunks.isNotEmpty() && bufferedBytes + pcm.size > maxBufferedBytes) {
                        val dropped = chunks.removeFirst()
                        bufferedBytes -= dropped.size
                    }
                }

                chunks.addLast(pcm)
                bufferedBytes += pcm.size
                // Wakes readers blocked in read's wait.
                monitor.notifyAll()
                return true
            }
        }

        /**
         * Ignored after discard. Chunks already queued are still returned by read before Ended.
         */
        fun finish() {
            synchronized(monitor) {
                if (!discarded) {
                    finished = true
                    monitor.notifyAll()
                }
            }
        }

        /**
         * Clears the queue, so waiting and later readers get Discarded instead of any remaining
         * audio.
         */
        fun discard() {
            synchronized(monitor) {
                discarded = true
                chunks.clear()
                bufferedBytes = 0
                monitor.notifyAll()
            }
        }

        fun isDiscarded(): Boolean = synchronized(monitor) { discarded }

        /**
         * Each pass checks discard, then queued data, then finish, and only then waits. The
         * deadline is computed once, so repeated wakeups cannot stretch the total wait. An
         * interrupt restores the thread's flag and is reported as Timeout.
         */
        fun read(timeoutMillis: Long): StreamRead {
            val deadline = System.currentTimeMillis() + timeoutMillis

            synchronized(monitor) {
                while (true) {
                    if (discarded) {
                        return StreamRead.Discarded
                    }

                    chunks.removeFirstOrNull()?.let {
                        bufferedBytes -= it.size
                        return StreamRead.Chunk(it)
                    }

                    if (finished) {
                        return StreamRead.Ended
                    }

                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0L) {
                        return StreamRead.Timeout
                    }

                    try {
                        monitor.wait(remaining)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return StreamRead.Timeout
                    }
                }
            }
        }
    }

    private val lock = Any()
    private val turnsByID = linkedMapOf<String, StreamingTurn>()
    private val turnIDByPath = linkedMapOf<String, String>()

    /**
     * If the ID already exists, the old turn is discarded so its readers stop, and the path now
     * points to the new turn.
     */
    fun registerTurn(turnID: String, filePath: String): StreamingTurn {
        val turn = StreamingTurn(
            turnID = turnID,
            filePath = filePath,
            maxBufferedBytes = maxBufferedBytesPerTurn,
        )

        synchronized(lock) {
            turnsByID.remove(turnID)?.discard()
            turnsByID[turnID] = turn
            turnIDByPath[filePath] = turnID
        }

        return turn
    }

    fun turnForPath(filePath: String): StreamingTurn? = synchronized(lock) {
        turnIDByPath[filePath]?.let(turnsByID::get)
    }

    /**
     * The turn is looked up under the hub lock but appended outside it, so only the turn's monitor
     * is held during the copy. Unknown IDs are ignored, as is append's result.
     */
    fun appendPCM(turnID: String, pcm: ByteArray) {
        synchronized(lock) { turnsByID[turnID] }?.append(pcm)
    }

    fun finishTurn(turnID: String) {
        synchronized(lock) { turnsByID[turnID] }?.finish()
    }

    /**
     * Removes the turn from both maps under the lock, then discards it outside the lock. An
     * unknown ID returns early.
     */
    fun discardTurn(turnID: String) {
        val turn = synchronized(lock) {
            val removed = turnsByID.remove(turnID) ?: return
            turnIDByPath.entries.removeAll { it.value == turnID }
            removed
        }

        turn.discard()
    }

    fun releaseTurn(turnID: String) {
        discardTurn(turnID)
    }

    /**
     * Takes a snapshot and clears both maps under the lock, then discards each turn after
     * releasing it.
     */
    fun discardAll() {
        val turns = synchronized(lock) {
            val existing = turnsByID.values.toList()
            turnsByID.clear()
            turnIDByPath.clear()
            existing
        }

        turns.forEach { it.discard() }
    }

    companion object {
        /**
         * 4 MiB per turn.
         */
        const val DEFAULT_MAX_BUFFERED_BYTES_PER_TURN = 4 * 1024 * 1024
    }
}
