/*
 * Holds one filter chip for display: its dimension id, its tag id, and the label shown.
 */
package com.zalvoza.translator.features.listen

data class ListenFilterChip(
    val dimensionId: String,
    val tagId: String,
    val label: String,
)
