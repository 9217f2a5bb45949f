package com.zalvoza.translator.services.audio.cache

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * A small, opaque-key file cache for resolved audio payloads.
 *
 * Entries are written by write-to-temp-then-promote and a miss is any key that
 * is absent, so a partial or failed fetch can never poison the cache. Callers
 * translate a trackId to a filesystem name through `fileName`.
 */
open class AudioFileCache(
    private val directory: File,
    private val maxBytes: Long? = DefaultMaxBytes,
    private val fileName: (String) -> String = { "${it.audioCacheSHA256()}.audio" },
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    // clear() bumps epoch and invalidate() bumps a per-track revision; write() snapshots both and
    // promotes only if neither has moved.
    private var epoch = 0L
    private val revisions = mutableMapOf<String, Long>()

    @Synchronized
    fun fileFor(trackId: String): File? {
        val file = fileForTrack(trackId)
        // A missing or zero-length file counts as a miss.
        if (!file.isFile || file.length() <= 0L) return null
        // Reads refresh mtime only when a size limit exists, because eviction deletes the least
        // recently touched files first.
        maxBytes?.let { file.setLastModified(nowMillis()) }
        return file
    }

    /**
     * Fill the cache entry for `trackId`.
     *
     * `producer` must write the complete payload into the temporary file it is
     * handed and return normally. If it throws, the temporary file is discarded
     * and the cache entry for `trackId` is left untouched. A producer that
     * returns without writing any bytes is treated as a failure too, so a
     * silent no-op can never promote an empty file.
     */
    fun write(trackId: String, producer: (File) -> Unit): File {
        // Capture the generation before the lock drops for the slow producer
        // call: an invalidate() or clear() that lands mid-write must win, so
        // the promote below re-checks it and discards instead of resurrecting
        // the payload the invalidation/clear just removed.
        val generation = synchronized(this) { epoch to (revisions[trackId] ?: 0L) }
        directory.mkdirs()
        val destination = fileForTrack(trackId)
        // A fresh UUID per call keeps concurrent writes of one track from sharing a temp file, and
        // the same directory keeps the move on one filesystem.
        val temporary = File(directory, "${destination.name}.${UUID.randomUUID()}.$PartSuffix")
        temporary.delete()
        try {
            producer(temporary)
            if (temporary.length() <= 0L) throw IllegalStateException("empty audio payload for $trackId")
            synchronized(this) {
                if (epoch to (revisions[trackId] ?: 0L) != generation) {
                    throw IllegalStateException("cache invalidated during write")
                }
                // With the atomic rename, readers see either the old entry or the complete new
                // one.
                Files.move(
                    temporary.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                destination.setLastModified(nowMillis())
                evictIfNeeded()
            }
            return destination
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
    }

    @Synchronized
    fun invalidate(trackId: String) {
        // The revision is bumped even when no file exists, so a write already in flight still
        // discards.
        revisions[trackId] = (revisions[trackId] ?: 0L) + 1
        fileForTrack(trackId).delete()
    }

    @Synchronized
    fun clear() {
        epoch += 1
        // Dropping these is enough because the epoch bump already mismatches every captured
        // generation.
        revisions.clear()
        directory.listFiles()?.forEach { it.delete() }
    }

    /**
     * Delete orphaned `.part` files older than `maxAgeMillis`.
     *
     * A crash between a temp-file write and its atomic promote leaves the
     * temp file behind; [fileFor] and [evictIfNeeded] both ignore them, so
     * without this sweep they accumulate. Sweeping by age keeps a temp file
     * that a live `write` is still filling out of reach.
     */
    @Synchronized
    fun purgeStalePartials(
        maxAgeMillis: Long = DefaultPartialMaxAgeMillis,
        now: Long = nowMillis(),
    ) {
        val deadline = now - maxAgeMillis
        directory.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".$PartSuffix") && it.lastModified() < deadline }
            ?.forEach { it.delete() }
    }

    @Synchronized
    fun currentSizeBytes(): Long =
        directory.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    // Runs with the lock held, from write().
    private fun evictIfNeeded() {
        val limit = maxBytes ?: return
        val files = directory.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".$PartSuffix") }
            ?.sortedBy { it.lastModified() }
            ?: return
        // For example, with a 300 MiB limit and entries of 100, 150 and 120 MiB, oldest first, the
        // total is 370, so the 100 MiB one goes and 270 fits.
        var total = files.fold(0L) { acc, file -> acc + file.length() }
        for (file in files) {
            if (total <= limit) return
            total -= file.length()
            file.delete()
        }
    }

    // Rejects names that would leave the directory or look like temp files, throwing
    // IllegalArgumentException.
    private fun fileForTrack(trackId: String): File {
        val name = fileName(trackId)
        require(
            name.isNotBlank() &&
                name != "." &&
                name != ".." &&
                !name.contains('/') &&
                !name.contains('\\') &&
                !name.endsWith(".$PartSuffix"),
        )
        return File(directory, name)
    }

    companion object {
        const val DefaultMaxBytes: Long = 300L * 1024L * 1024L
        const val DefaultPartialMaxAgeMillis: Long = 24L * 60L * 60L * 1000L
        private const val PartSuffix = "part"
    }
}
