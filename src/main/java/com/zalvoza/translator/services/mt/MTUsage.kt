/*
 * Holds the prompt, completion and total token counts for one translation.
 */
package com.zalvoza.translator.services.mt

data class MTUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int
)
