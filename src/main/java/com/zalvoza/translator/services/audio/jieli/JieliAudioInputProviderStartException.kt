package com.zalvoza.translator.services.audio.jieli

/**
 * Internal to this module, so code elsewhere can only catch it as RuntimeException.
 */
internal class JieliAudioInputProviderStartException(message: String) : RuntimeException(message)
