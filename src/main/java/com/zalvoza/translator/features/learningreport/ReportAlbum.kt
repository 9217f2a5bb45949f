/*
 * Describes a listened album; displayTitle substitutes a fixed fallback when title is null or
 * blank.
 */
package com.zalvoza.translator.features.learningreport

data class ReportAlbum(
    val albumId: String,
    val title: String?,
    val coverUrl: String?,
    val listenedTrackCount: Int,
) {
    val displayTitle: String
        get() = title?.takeIf { it.isNotBlank() } ?: "专辑暂不可用"
}
