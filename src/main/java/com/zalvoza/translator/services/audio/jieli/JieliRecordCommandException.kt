/*
 * Unchecked RuntimeException carrying only a message, with no cause.
 */
package com.zalvoza.translator.services.audio.jieli

class JieliRecordCommandException(message: String) : RuntimeException(message)
