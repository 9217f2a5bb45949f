/*
 * Keeps at most one chosen tag per dimension in an immutable map, and builds query filters and
 * display chips from it. Each change made with select or removing returns a new copy, so callers
 * must keep the returned value. chips goes through the loaded dimensions first. It then falls back
 * to saved entries for dimensions not covered, taking each label from the tag name, then the saved
 * name, then the raw id.
 */
package com.zalvoza.translator.features.listen

/**
 * 听力页筛选选择状态。
 *
 * `selected` 的 key 为维度 `bizId`，value 为该维度下被单选的标签 `bizId`。空 map 表示“全部”。
 */
data class ListenFilterSelection(
    val selected: Map<String, String> = emptyMap(),
) {
    val isDefault: Boolean
        get() = selected.isEmpty()

    /**
     * A missing key means this dimension shows "All"; a fully default selection is "All" for every
     * dimension.
     */
    fun isAllSelected(dimension: ListenFilterDimension): Boolean = selected[dimension.bizId] == null

    fun isSelected(
        dimension: ListenFilterDimension,
        tag: ListenFilterTag,
    ): Boolean = selected[dimension.bizId] == tag.bizId

    fun select(
        dimension: ListenFilterDimension,
        tag: ListenFilterTag?,
    ): ListenFilterSelection =
        copy(
            selected =
                if (tag == null) {
                    // A null tag clears the dimension back to "All"; clearing a dimension that has
                    // no entry returns an equal copy.
                    selected - dimension.bizId
                } else {
                    // Map keys are unique, so a new tag replaces any earlier one: selecting g2
                    // after g1 leaves only g2.
                    selected + (dimension.bizId to tag.bizId)
                },
        )

    /**
     * Follows map iteration order, e.g. {"grade" to "g3"} gives ["grade:g3"]; an empty selection
     * gives an empty list.
     */
    fun tagFilters(): List<String> = selected.map { (dimensionId, tagId) -> "$dimensionId:$tagId" }

    fun removing(dimensionId: String): ListenFilterSelection = copy(selected = selected - dimensionId)

    /**
     * Ignores dimensions and keeps only saved entries whose tag is still selected and whose
     * tagName is non-null.
     */
    fun savedChips(savedEntries: List<SavedListenFilterEntry>): List<ListenFilterChip> =
        savedEntries.mapNotNull { entry ->
            if (selected[entry.dimensionId] != entry.tagId) return@mapNotNull null
            entry.tagName?.let { tagName ->
                ListenFilterChip(
                    dimensionId = entry.dimensionId,
                    tagId = entry.tagId,
                    label = tagName,
                )
            }
        }

    fun chips(
        dimensions: List<ListenFilterDimension>,
        savedEntries: List<SavedListenFilterEntry> = emptyList(),
    ): List<ListenFilterChip> {
        val resolved = mutableListOf<ListenFilterChip>()
        val covered = mutableSetOf<String>()
        dimensions.forEach { dimension ->
            val tagId = selected[dimension.bizId] ?: return@forEach
            val tag = dimension.tags.firstOrNull { it.bizId == tagId }
            // Only the first saved entry for this dimension is checked, and it is used only if its
            // tagId matches.
            val saved = savedEntries.firstOrNull { it.dimensionId == dimension.bizId }
            // Label fallback, e.g. the tag is missing from the loaded list, the saved name is
            // null, so the label becomes the raw tagId.
            val label = tag?.name ?: saved?.takeIf { it.tagId == tagId }?.tagName ?: tagId
            resolved += ListenFilterChip(dimensionId = dimension.bizId, tagId = tagId, label = label)
            covered.add(dimension.bizId)
        }
        savedEntries.forEach { entry ->
            if (entry.dimensionId in covered) return@forEach
            if (selected[entry.dimensionId] != entry.tagId) return@forEach
            resolved += ListenFilterChip(
                dimensionId = entry.dimensionId,
                tagId = entry.tagId,
                label = entry.tagName ?: entry.tagId,
            )
        }
        // Chips come in loaded-dimension order, followed by saved-only chips in saved order.
        return resolved
    }
}
