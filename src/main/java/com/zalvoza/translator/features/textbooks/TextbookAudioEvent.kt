/*
 * Five states of textbook audio playback, such as waiting or failed.
 */
package com.zalvoza.translator.features.textbooks

enum class TextbookAudioEvent { Playing, Waiting, Finished, Failed, Interrupted }
