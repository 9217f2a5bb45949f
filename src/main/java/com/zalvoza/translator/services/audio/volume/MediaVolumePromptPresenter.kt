package com.zalvoza.translator.services.audio.volume

/**
 * Wait in milliseconds: 500 is half a second.
 */
const val MediaVolumePromptSettleDelayMillis: Long = 500L

/**
 * A percentage from 0 to 100, so 50 is half of full volume.
 */
const val MediaVolumePromptLowVolumeThresholdPercent = 50
