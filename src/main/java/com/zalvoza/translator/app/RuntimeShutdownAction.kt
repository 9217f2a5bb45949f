/*
 * Suspending task, shaped like ConnectionStateCaptureLoop, that calls shutdown on the shared
 * recognition runtime each time it is invoked.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.recognition.SharedRecognitionRuntime
import kotlinx.coroutines.CoroutineScope

internal class RuntimeShutdownAction(
    private val runtime: SharedRecognitionRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runtime.shutdown()
    }
}
