/*
 * Holds the volume prompt dialog's title, message and two button labels.
 */
package com.zalvoza.translator.services.audio.volume

data class MediaVolumePromptDialogState(
    val title: String,
    val message: String,
    val cancelTitle: String,
    val confirmTitle: String,
)
