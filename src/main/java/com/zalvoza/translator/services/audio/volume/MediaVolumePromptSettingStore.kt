/*
 * Holds true as the default for the automatic prompt setting.
 */
package com.zalvoza.translator.services.audio.volume

const val MediaVolumeAutoPromptEnabledByDefault: Boolean = true
