/*
 * Input for one scenario request: selected word, texts, and an origin whose rawValue appears in
 * the prompt.
 */
package com.zalvoza.translator.services.llm.scenariopracticellm

data class ScenarioPracticeLLMRequest(
    val selectedWord: String,
    val sourceText: String,
    val referenceText: String?,
    val source: Source
) {
    enum class Source(val rawValue: String) {
        Translation("translation"),
        Correction("correction"),
        VocabularyBook("vocabularyBook")
    }
}
