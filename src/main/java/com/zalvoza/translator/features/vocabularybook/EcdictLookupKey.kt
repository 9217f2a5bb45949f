/*
 * Turns a raw vocabulary token into a normalized dictionary key and the relative path of its JSON
 * entry. from trims and lowercases the token and folds the typographic apostrophe and Unicode
 * dashes into ASCII. It then rejects the token unless every character is a–z, an apostrophe or a
 * hyphen. The first two characters pick two folder levels, and the key is percent-encoded byte by
 * byte to form the file name.
 */
package com.zalvoza.translator.features.vocabularybook

internal data class EcdictLookupKey(
    val key: String,
    val prefix: String,
    val secondaryPrefix: String,
    val encodedKey: String
) {
    /**
     * Example: "Don’t" becomes key "don't", folders "d" and "o", and path
     * data/dictionary/d/o/don%27t.json.
     */
    val entryRelativePath: String
        get() = "data/dictionary/$prefix/$secondaryPrefix/$encodedKey.json"

    companion object {
        /**
         * Returns null for a blank token or for any character outside the supported set, such as
         * digits, inner spaces or accented letters.
         */
        fun from(token: String): EcdictLookupKey? {
            val key = normalize(token)
            if (key.isEmpty() || !key.all { it.isSupportedLookupCharacter() }) {
                return null
            }
            return EcdictLookupKey(
                key = key,
                prefix = key.getOrNull(0).folderPrefix(),
                secondaryPrefix = key.getOrNull(1).folderPrefix(),
                encodedKey = percentEncodedKey(key)
            )
        }

        private fun Char?.folderPrefix(): String {
            return if (this != null && this in 'a'..'z') this.toString() else "_"
        }

        private fun normalize(token: String): String {
            return buildString {
                token.trim().lowercase().forEach { character ->
                    append(
                        when {
                            // Map the typographic apostrophe and Unicode dashes to their ASCII forms used in keys.
                            character == '\u2019' -> '\''
                            character.isUnicodeHyphenOrDash() -> '-'
                            else -> character
                        }
                    )
                }
            }
        }

        private fun percentEncodedKey(key: String): String {
            // Works on UTF-8 bytes masked to 0..255. Letters and the hyphen pass through, and
            // every other byte becomes a two-digit uppercase hex escape; given the checks in from,
            // that means only the apostrophe, which becomes %27.
            return key.encodeToByteArray().joinToString("") { byte ->
                val unsigned = byte.toInt() and 0xff
                when {
                    unsigned in 'a'.code..'z'.code || unsigned == '-'.code -> unsigned.toChar().toString()
                    else -> "%${unsigned.toString(16).uppercase().padStart(2, '0')}"
                }
            }
        }

        private fun Char.isSupportedLookupCharacter(): Boolean {
            return this in 'a'..'z' || this == '\'' || this == '-'
        }

        /**
         * Treats Unicode dash/hyphen punctuation as the ASCII hyphen used in dictionary lookup keys.
         */
        private fun Char.isUnicodeHyphenOrDash(): Boolean {
            return this == '-' ||
                this == '\u058A' ||
                this == '\u05BE' ||
                this == '\u1400' ||
                this == '\u1806' ||
                this in '\u2010'..'\u2015' ||
                this == '\u2E17' ||
                this == '\u2E1A' ||
                this == '\u2E3A' ||
                this == '\u2E3B' ||
                this == '\u2E40' ||
                this == '\u301C' ||
                this == '\u3030' ||
                this == '\u30A0' ||
                this == '\uFE31' ||
                this == '\uFE32' ||
                this == '\uFE58' ||
                this == '\uFE63' ||
                this == '\uFF0D'
        }
    }
}
