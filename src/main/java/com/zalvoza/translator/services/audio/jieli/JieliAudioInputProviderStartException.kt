package com.zalvoza.translator.services.audio.jieli

/**
 * Private to this file, so code elsewhere can only catch it as RuntimeException.
 */
private class JieliAudioInputProviderStartException(message: String) : RuntimeException(message)
