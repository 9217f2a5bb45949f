/*
 * Shares one delegate capture channel among many client channels, so only the client that acquired
 * most recently holds the delegate lease. A client's acquire first releases whichever client holds
 * the delegate lease, then acquires a fresh delegate lease under a new internal generation and
 * maps it to the caller's generation. Delegate events are forwarded only when their generation
 * matches the active mapped lease, rewritten to the public generation. operationMutex serialises
 * the suspending acquire, release and shutdown, while stateLock guards the client, lease and
 * handler state read by the synchronous event callback.
 */
package com.zalvoza.translator.services.recognition

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 将单个可复用杰理录音通道租给当前唯一活动会话。
 *
 * 同步状态只用中断不会执行挂起逻辑的锁保护；需要等待 SDK 的 acquire/release 使用独立互斥锁。
 * 这样“旧会话释放”和“新会话租约生效”不会交错，同时关闭时也不可能错失仍受托管的租约。
 */
internal class JieliCaptureChannelMultiplexer(
    private val delegate: JieliCaptureChannel,
) {

    /**
     * Pairs the generation the client sees with the lease the delegate returned, so releases and
     * events can be translated between the two.
     */
    private data class MappedLease(
        val public: JieliCaptureLease,
        val delegate: JieliCaptureLease,
    )

    private inner class Client : JieliCaptureChannel {
        private var currentOnEvent: ((Long, JieliCaptureEvent) -> Unit)? = null
        override var onEvent: ((Long, JieliCaptureEvent) -> Unit)?
            get() = synchronized(stateLock) { currentOnEvent }
            set(value) {
                synchronized(stateLock) { currentOnEvent = value }
            }

        /**
         * Read and written only under stateLock; null whenever this client does not hold the
         * delegate.
         */
        var activeLease: MappedLease? = null

        override suspend fun acquireCapture(
            generation: Long,
            pcmOutput: JieliCapturePCMOutput,
            spectrumBandCount: Int,
        ): JieliCaptureLease {
            operationMutex.withLock {
                // 先收回当前活动客户端（可能是另一个客户端）的租约
                val previous = synchronized(stateLock) {
                    // Takes the lease from whichever client is active, including this one, so a
                    // repeated acquire by the same client also releases its old delegate lease
                    // first.
                    activeClient?.activeLease?.delegate.also {
                        activeClient?.activeLease = null
                        activeClient = null
                    }
                }
                previous?.let { delegate.releaseCapture(it) }
                // Independent of client generations: two clients both passing generation 1 get
                // delegate generations 1 and 2.
                delegateGeneration += 1
                val delegateLease = delegate.acquireCapture(
                    generation = delegateGeneration,
                    pcmOutput = pcmOutput,
                    spectrumBandCount = spectrumBandCount,
                )
                val mappedLease = MappedLease(
                    public = JieliCaptureLease(generation = generation),
                    delegate = delegateLease,
                )
                // Published only after the delegate acquire returns; until then, events carrying
                // the new delegate generation are dropped by the filter in init.
                synchronized(stateLock) {
                    activeLease = mappedLease
                    activeClient = this
                }
                return mappedLease.public
            }
        }

        override suspend fun releaseCaptureWithResult(
            lease: JieliCaptureLease,
        ): JieliCaptureReleaseResult {
            operationMutex.withLock {
                val delegateLease = synchronized(stateLock) {
                    val mappedLease = activeLease
                    // A lease already taken over by another client, or an outdated public lease,
                    // yields Failed without touching the delegate.
                    if (activeClient !== this || mappedLease?.public != lease) {
                        null
                    } else {
                        activeClient = null
                        activeLease = null
                        mappedLease.delegate
                    }
                }
                return delegateLease?.let { delegate.releaseCaptureWithResult(it) }
                    ?: JieliCaptureReleaseResult.Failed("杰理录音租约已失效")
            }
        }

        override suspend fun releaseCapture(lease: JieliCaptureLease) {
            releaseCaptureWithResult(lease)
        }
    }

    private val stateLock = Any()
    private val operationMutex = Mutex()
    private var activeClient: Client? = null
    private var delegateGeneration = 0L

    init {
        delegate.onEvent = onEvent@{ generation, event ->
            val target = synchronized(stateLock) {
                val client = activeClient
                val mappedLease = client?.activeLease
                if (client == null || mappedLease == null || mappedLease.delegate.generation != generation) null
                else client.onEvent to mappedLease.public.generation
            }
            // The handler is captured under the lock but invoked outside it, so stateLock is not
            // held while client code runs.
            val (handler, publicGeneration) = target ?: return@onEvent
            handler?.invoke(publicGeneration, event)
        }
    }

    fun makeClient(): JieliCaptureChannel = Client()

    /** 等待可能正在执行的租约发布或释放完成，再关闭底层 SDK 通道。 */
    suspend fun shutdown() {
        // Holding the mutex makes shutdown wait for an in-flight acquire or release, so a lease
        // still being published is released too.
        operationMutex.withLock {
            val lease = synchronized(stateLock) {
                activeClient?.let { client ->
                    client.activeLease?.delegate.also { client.activeLease = null }
                }.also {
                    activeClient = null
                }
            }
            lease?.let { delegate.releaseCapture(it) }
            delegate.shutdown()
        }
    }
}
