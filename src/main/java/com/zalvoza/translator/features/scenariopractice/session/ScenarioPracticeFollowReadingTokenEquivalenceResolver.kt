/*
 * Builds the set of word forms that count as equivalent for a list of spoken or expected tokens.
 * The set holds the tokens themselves, the expansions of known contractions, the pieces of
 * hyphenated tokens, and contractions re-formed from adjacent words. It also holds any
 * caller-supplied hyphenated keys whose parts appear consecutively. The reverse lookup table and
 * the window limit are both derived once from the contraction table when the object is first used.
 */
package com.zalvoza.translator.features.scenariopractice.session

object ScenarioPracticeFollowReadingTokenEquivalenceResolver {
    private val contractionDict = mapOf(
        "" to listOf(listOf("", "are")),
        "you're" to listOf(listOf("you", "are")),
        "they're" to listOf(listOf("they", "are")),
        "" to listOf(listOf("", "")),
        "" to listOf(listOf("", "will"), listOf("", "shall")),
        "you'll" to listOf(listOf("you", "will"), listOf("you", "shall")),
        "" to listOf(listOf("", "have")),
        "you've" to listOf(listOf("you", "have")),
        "" to listOf(listOf("", "not")),
        "aren't" to listOf(listOf("are", "not")),
        "" to listOf(listOf("", "not")),
        "doesn't" to listOf(listOf("does", "not")),
        "can't" to listOf(listOf("can", "not")),
        "" to listOf(listOf("will", "not")),
        "" to listOf(listOf("", ""), listOf("", "has")),
        "she's" to listOf(listOf("she", ""), listOf("she", "has")),
        "" to listOf(listOf("", ""), listOf("", "has")),
        "that's" to listOf(listOf("that", ""), listOf("that", "has")),
        "let's" to listOf(listOf("let", "")),
        "" to listOf(listOf("", "would"), listOf("", "had")),
        "you'd" to listOf(listOf("you", "would"), listOf("you", "had")),
    )

    /**
     * Inverts the table so each expansion word list maps back to its contraction; if two
     * contractions share an expansion, toMap keeps the later pair.
     */
    private val expandedToContraction = contractionDict.flatMap { (contraction, expansions) ->
        expansions.map { expansion -> expansion to contraction }
    }.toMap()

    /**
     * The longest expansion caps the collapse window; an empty table falls back to 1, and the
     * window then never reaches two words, so nothing is collapsed.
     */
    private val maxContractionSpanLength = expandedToContraction.keys.maxOfOrNull(List<String>::size) ?: 1

    fun expandAndCollapse(
        tokens: List<String>,
        matchingHyphenatedKeys: Set<String> = emptySet(),
    ): Set<String> {
        val expanded = tokens.toMutableSet()
        tokens.forEach { token ->
            contractionDict[token]?.forEach { variant ->
                expanded.addAll(variant)
            }
            // Hyphenated tokens also count as their parts, so "well-known" adds "well" and
            // "known"; empty pieces from doubled or edge hyphens are dropped.
            if ('-' in token) {
                expanded.addAll(token.split('-').filter(String::isNotEmpty))
            }
        }

        // Collapse adjacent expanded words back into their contraction.
        if (tokens.size >= 2) {
            // Each start position grows a window up to the longest expansion and looks up only
            // windows of two or more words; for ["you","are","here"] the window ["you","are"] adds
            // "you're".
            for (startIndex in 0 until tokens.lastIndex) {
                val shortestWindow = mutableListOf<String>()
                for (index in startIndex until tokens.size) {
                    if (shortestWindow.size == maxContractionSpanLength) break
                    shortestWindow += tokens[index]
                    if (shortestWindow.size >= 2) {
                        expandedToContraction[shortestWindow]?.let(expanded::add)
                    }
                }
            }
        }

        // Hyphens are split here too, so a key matches whether the tokens held "check-in" or the
        // adjacent words "check", "in".
        val expectedWords = tokens.flatMap { token ->
            if ('-' in token) token.split('-').filter(String::isNotEmpty) else listOf(token)
        }
        matchingHyphenatedKeys.forEach { hyphenatedKey ->
            val parts = hyphenatedKey.split('-').filter(String::isNotEmpty)
            // Single-part keys are skipped, so only genuinely multi-word hyphenated keys are
            // added.
            if (parts.size > 1 && containsAdjacentSequence(expectedWords, parts)) {
                expanded.add(hyphenatedKey)
            }
        }
        return expanded
    }

    private fun containsAdjacentSequence(source: List<String>, sequence: List<String>): Boolean {
        // An empty sequence or one longer than the source can never match.
        if (sequence.isEmpty() || sequence.size > source.size) return false
        val lastStartIndex = source.size - sequence.size
        for (index in 0..lastStartIndex) {
            if (source.subList(index, index + sequence.size) == sequence) {
                return true
            }
        }
        return false
    }
}
