/*
 * Keeps at most one JieliAppRuntime per provider, tied to the first target product it was asked
 * for. By default the runtime is built with JieliAppRuntime.create from the injected SDK manager,
 * coroutine scope and audio/volume factories. The cached runtime and its product are read and
 * written only inside the lock, so concurrent callers of getOrCreate share one instance.
 * releaseForTests releases that runtime and clears both fields, so the next getOrCreate builds a
 * fresh runtime, possibly for a different product.
 */
package com.zalvoza.translator.services.jieli

import com.zalvoza.translator.services.audio.system.AppAudioPlaybackSessionControlling
import com.zalvoza.translator.services.audio.system.AppMediaVolumeMonitoring
import com.zalvoza.translator.services.audio.system.NoopAppMediaVolumeMonitor
import com.zalvoza.translator.services.jieli.connection.JieliTargetProduct
import com.zalvoza.translator.services.jieli.core.JieliSdkManaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The default runtimeFactory reads the other constructor parameters, so overriding only scope or
 * the factories still flows into the runtime that getOrCreate builds.
 */
class JieliAppRuntimeProvider(
    private val sdkManager: JieliSdkManaging,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val audioSessionControllerFactory: () -> AppAudioPlaybackSessionControlling,
    private val mediaVolumeMonitorFactory: () -> AppMediaVolumeMonitoring = { NoopAppMediaVolumeMonitor },
    private val runtimeFactory: (JieliTargetProduct) -> JieliAppRuntime = { targetProduct ->
        JieliAppRuntime.create(
            sdkManager = sdkManager,
            targetProduct = targetProduct,
            scope = scope,
            audioSessionControllerFactory = audioSessionControllerFactory,
            mediaVolumeMonitorFactory = mediaVolumeMonitorFactory
        )
    }
) {
    // Guards both runtime and targetProduct together, so a reader never sees one set without the
    // other.
    private val lock = Any()

    // Null until the first getOrCreate and again after releaseForTests.
    private var runtime: JieliAppRuntime? = null
    // Recorded only alongside runtime, so it is non-null exactly when runtime is.
    private var targetProduct: JieliTargetProduct? = null

    // Returns the cached runtime when its product equals the requested one, and otherwise builds
    // one through runtimeFactory. The factory runs while the lock is held, so a second caller
    // waits rather than building a duplicate. If the factory throws, nothing is stored and the
    // next call tries again.
    fun getOrCreate(targetProduct: JieliTargetProduct): JieliAppRuntime =
        synchronized(lock) {
            // A later call with a different product fails here with IllegalStateException from
            // check, and the cached runtime stays unchanged.
            runtime?.also { existingRuntime ->
                check(this.targetProduct == targetProduct) {
                    "JieLi runtime already initialized for target ${this.targetProduct}; requested $targetProduct"
                }
            } ?: runtimeFactory(targetProduct).also { createdRuntime ->
                runtime = createdRuntime
                this.targetProduct = targetProduct
            }
        }

    // The runtime is released before the references are dropped. If its release throws, both
    // fields keep their values.
    fun releaseForTests() {
        synchronized(lock) {
            runtime?.releaseForTests()
            runtime = null
            targetProduct = null
        }
    }
}
