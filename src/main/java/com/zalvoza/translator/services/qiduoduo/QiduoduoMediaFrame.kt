/*
 * One decoded binary frame: unsigned header fields plus the bytes after the header.
 */
package com.zalvoza.translator.services.qiduoduo

data class QiduoduoMediaFrame(
    val version: Int,
    val mediaType: Int,
    val streamID: Int,
    val sequence: Int,
    val deltaMilliseconds: Long,
    val payload: ByteArray,
)
