/*
 * Waits for the job to finish and returns false if it was cancelled or failed.
 */
package com.zalvoza.translator.services.recognition

import kotlinx.coroutines.Job

internal suspend fun awaitCleanupJob(job: Job): Boolean {
    job.join()
    return !job.isCancelled
}
