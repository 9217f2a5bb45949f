/*
 * Separates word audio from example audio in textbook features.
 */
package com.zalvoza.translator.features.textbooks

enum class TextbookAudioPart { Word, Example }
