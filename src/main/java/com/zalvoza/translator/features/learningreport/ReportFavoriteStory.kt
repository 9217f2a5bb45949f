/*
 * Identifies a favorite track within an album, with its play count.
 */
package com.zalvoza.translator.features.learningreport

data class ReportFavoriteStory(
    val albumId: String,
    val trackId: String,
    val title: String,
    val playCount: Int,
)
