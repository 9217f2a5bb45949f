/*
 * Maps history text to a presentation in which English text is split into word tokens and all
 * other text stays plain. Each result is memoised per tokenizer version, normalized language code
 * and exact text, and the companion holds a shared instance.
 */
package com.zalvoza.translator.shared.text

class HistoryTextTokenizationCache(
    private val tokenizerVersion: String = currentTokenizerVersion,
    private val tokenize: (String) -> List<WordToken> = { text ->
        WordTokenizer().tokenize(text)
    },
) {
    // Because the key includes the tokenizer version, entries made under another version never
    // match the same text.
    data class Key(
        val tokenizerVersion: String,
        val languageCode: String,
        val text: String,
    )

    private val cache = mutableMapOf<Key, TokenizedTextPresentation>()

    fun presentation(
        forText: String,
        languageCode: String?,
    ): TokenizedTextPresentation {
        val normalizedLanguageCode = normalizedLanguageCode(languageCode)
        val key =
            Key(
                tokenizerVersion = tokenizerVersion,
                languageCode = normalizedLanguageCode,
                text = forText,
            )

        /**
         * A hit returns the stored object, so repeated calls with the same key give the identical
         * instance.
         */
        cache[key]?.let { return it }

        val presentation =
            if (isEnglishLanguageCode(normalizedLanguageCode)) {
                val tokens = tokenize(forText)
                // An empty token list falls back to Plain, which keeps the original text.
                if (tokens.isEmpty()) {
                    TokenizedTextPresentation.Plain(forText)
                } else {
                    TokenizedTextPresentation.Tokenized(tokens = tokens)
                }
            } else {
                TokenizedTextPresentation.Plain(forText)
            }

        cache[key] = presentation
        return presentation
    }

    companion object {
        const val currentTokenizerVersion: String = "word-tokenizer-v1"

        val shared: HistoryTextTokenizationCache = HistoryTextTokenizationCache()

        private fun normalizedLanguageCode(languageCode: String?): String {
            // Null becomes the empty string, and " EN-us " becomes "en-us".
            return languageCode?.trim()?.lowercase().orEmpty()
        }

        private fun isEnglishLanguageCode(languageCode: String): Boolean {
            // Matches "en", "eng", "english" or any "en-" prefix, so "en-us" counts but "enx" does
            // not.
            return languageCode == "en" ||
                languageCode == "eng" ||
                languageCode == "english" ||
                languageCode.startsWith("en-")
        }
    }
}
