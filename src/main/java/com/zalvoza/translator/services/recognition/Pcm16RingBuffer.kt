/*
 * Stores 16-bit PCM bytes in a fixed, even-sized circular array behind one lock, so producer and
 * consumer threads can share it. append keeps the newest bytes when the buffer is full and counts
 * what it drops, while readInto and read consume the oldest bytes first. All lengths are trimmed
 * to even counts, which keeps head and size aligned to samples. close empties the buffer and makes
 * append and reads return 0 until reset reopens it.
 */
package com.zalvoza.translator.services.recognition

// Pcm16RingBuffer 是线程安全、按 16 位样本对齐的 PCM 环形字节缓冲区。
class Pcm16RingBuffer(capacityBytes: Int = DEFAULT_CAPACITY_BYTES) {
    private val lock = Any()
    private val capacity: Int
    private val storage: ByteArray
    private var head = 0
    private var size = 0
    private var overflowCount = 0
    private var droppedBytes = 0L
    private var closed = false

    init {
        // Rounds down to an even byte count with a floor of 2, so 7 becomes 6 and 1 becomes 2.
        val alignedCapacity = capacityBytes - capacityBytes % 2
        capacity = maxOf(2, alignedCapacity)
        storage = ByteArray(capacity)
    }

    fun append(data: ByteArray): Int {
        synchronized(lock) {
            if (closed) return 0

            // A trailing odd byte is ignored and is not counted as dropped.
            val requested = data.size - data.size % 2
            if (requested == 0) {
                return 0
            }

            // 空间不足时丢弃最旧的数据，只保留最新的字节
            val willWrite = minOf(requested, capacity)
            // For example, with capacity 6 holding 4 bytes, appending 10 gives willWrite 6, 4
            // input bytes dropped plus overflow 4, so all old bytes are discarded and only the
            // last 6 input bytes are written.
            var dropped = requested - willWrite
            val overflow = maxOf(0, size + willWrite - capacity)
            dropped += overflow
            if (dropped > 0) {
                overflowCount += 1
                droppedBytes += dropped.toLong()
                // overflow never exceeds size because willWrite is at most capacity, so discarding
                // the oldest bytes always frees enough room for willWrite.
                discardLocked(overflow)
            }

            // The offset skips the oldest input bytes that could not fit.
            writeLocked(data, dataOffset = requested - willWrite, writeSize = willWrite)
            return willWrite
        }
    }

    fun readInto(destination: ByteArray, maxLength: Int = destination.size): Int {
        synchronized(lock) {
            if (closed) return 0

            val requested = minOf(maxLength, destination.size)
            // Negative or odd lengths shrink to an even count, so a read never splits a sample.
            val alignedLength = maxOf(0, requested - requested % 2)
            val count = minOf(size, alignedLength)
            if (count == 0) {
                return 0
            }

            // Bytes that run past the end of storage wrap to index 0 and are copied as a second
            // piece.
            val firstPart = minOf(count, capacity - head)
            storage.copyInto(destination, destinationOffset = 0, startIndex = head, endIndex = head + firstPart)
            val secondPart = count - firstPart
            if (secondPart > 0) {
                storage.copyInto(
                    destination,
                    destinationOffset = firstPart,
                    startIndex = 0,
                    endIndex = secondPart
                )
            }
            discardLocked(count)
            return count
        }
    }

    fun read(maxLength: Int): ByteArray {
        val output = ByteArray(maxOf(0, maxLength - maxLength % 2))
        val count = readInto(output)
        return output.copyOf(count)
    }

    fun close() {
        synchronized(lock) {
            // The loss counters are kept here, and only reset clears them and reopens the buffer.
            closed = true
            head = 0
            size = 0
        }
    }

    fun reset() {
        synchronized(lock) {
            head = 0
            size = 0
            overflowCount = 0
            droppedBytes = 0
            closed = false
        }
    }

    val snapshot: Pcm16RingBufferSnapshot
        get() = synchronized(lock) {
            Pcm16RingBufferSnapshot(
                capacityBytes = capacity,
                bufferedBytes = size,
                overflowCount = overflowCount,
                droppedBytes = droppedBytes,
                isClosed = closed
            )
        }

    private fun writeLocked(source: ByteArray, dataOffset: Int, writeSize: Int) {
        // The caller must already have made room, so that size plus writeSize does not exceed
        // capacity.
        val tail = (head + size) % capacity
        val tailPart = minOf(writeSize, capacity - tail)
        source.copyInto(storage, destinationOffset = tail, startIndex = dataOffset, endIndex = dataOffset + tailPart)
        val headPart = writeSize - tailPart
        if (headPart > 0) {
            source.copyInto(
                storage,
                destinationOffset = 0,
                startIndex = dataOffset + tailPart,
                endIndex = dataOffset + writeSize
            )
        }
        size += writeSize
    }

    private fun discardLocked(discardSize: Int) {
        if (discardSize == 0) return
        head = (head + discardSize) % capacity
        size -= discardSize
    }

    companion object {
        const val DEFAULT_CAPACITY_BYTES = 64_000
    }
}
