/*
 * Strips an enclosing Markdown code fence from text and trims the result.
 */
package com.zalvoza.translator.services.llm.shared

object LiteLLMContentFormatter {
    fun stripMarkdownCodeFence(content: String): String {
        val trimmed = content.trim()
        if (!trimmed.startsWith("```"))
            return trimmed

        val lines = trimmed.lines()
        // Fewer than three lines leave no body between fences, so the trimmed text is returned
        // unchanged.
        return if (lines.size < 3) {
            trimmed
        } else {
            lines.drop(1).dropLast(1).joinToString("\n").trim()
        }
    }
}
