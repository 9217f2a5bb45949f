/*
 * Says what becomes of one converted audio chunk: its bytes are sent, or it is buffered or
 * dropped.
 */
package com.zalvoza.translator.services.asr

sealed class ASRAudioChunkDisposition {
    data class Send(val data: ByteArray) : ASRAudioChunkDisposition() {
        /**
         * Equality and hashing use the array's contents, because a data class alone compares array
         * references.
         */
        override fun equals(other: Any?): Boolean =
            other is Send && data.contentEquals(other.data)

        override fun hashCode(): Int = data.contentHashCode()
    }
    data object Buffer : ASRAudioChunkDisposition()
    data object Drop : ASRAudioChunkDisposition()
}
