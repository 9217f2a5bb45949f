/*
 * Adapts a session into a PCM callback that passes each chunk to sendPCM.
 */
package com.zalvoza.translator.services.qiduoduo

internal class QiduoduoSessionLease(
    private val session: QiduoduoBackendSession,
) : (ByteArray) -> Unit {
    override fun invoke(pcm: ByteArray) {
        session.sendPCM(pcm)
    }
}
