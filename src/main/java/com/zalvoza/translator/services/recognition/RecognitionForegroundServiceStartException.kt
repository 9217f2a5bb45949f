/*
 * Unchecked exception that acquire throws when starting the foreground service fails.
 */
package com.zalvoza.translator.services.recognition

class RecognitionForegroundServiceStartException(
    message: String
) : RuntimeException(message)
