/*
 * Checks how EcdictLookupKey.from turns a raw token into a lookup key and a relative entry path,
 * and which tokens it rejects with null.
 */
package com.zalvoza.translator.features.vocabularybook

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EcdictLookupKeyTest {
    /**
     * Collapses "no key" and "key" into one nullable path, so a rejected token shows up as a null
     * path in the assertions below.
     */
    private fun path(token: String) = EcdictLookupKey.from(token)?.entryRelativePath

    @Test
    fun keysAreLowercasedTrimmedAndFiledUnderTheirFirstTwoLetters() {
        // The token is trimmed and lowercased, and the first two letters pick the folders. A
        // one-letter word fills the missing second folder with "_". A leading apostrophe gets "_"
        // as its first folder and is written as %27 in the file name.
        assertEquals("data/dictionary/a/p/apple.json", path("  Apple "))
        assertEquals("data/dictionary/a/_/a.json", path("a"))
        assertEquals("data/dictionary/_/t/%27tis.json", path("'tis"))
    }

    @Test
    fun apostrophesAndDashesAreNormalisedAndOnlyTheApostropheIsEncoded() {
        // U+2019 folds to an ASCII apostrophe, and U+2013 at 23 folds to a hyphen, which stays
        // unencoded in the path.
        val key = EcdictLookupKey.from("Don\u2019t")!!
        assertEquals("don't", key.key)
        assertEquals("data/dictionary/d/o/don%27t.json", key.entryRelativePath)
        assertEquals("data/dictionary/w/e/well-being.json", path("well\u2013being"))
    }

    @Test
    fun blankDigitsSpacesAndOtherScriptsGiveNoKey() {
        // Digits, an inner space, CJK text and an accented letter each give null. Each token is
        // the assertion message, so a failure names its input.
        listOf("", "   ", "mp3", "ice cream", "你好", "café").forEach { token ->
            assertNull(token, EcdictLookupKey.from(token))
        }
    }
}
