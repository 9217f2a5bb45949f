/*
 * Filters edition options from the textbook filters by a trimmed query and returns them as
 * sections: a "common" section first when any match is common, then one section per first pinyin
 * letter.
 */
package com.zalvoza.translator.features.textbooks

/**
 * 从教材筛选项中按关键词过滤版本，并按常用与拼音首字母分组。
 */
class FilterTextbookEditionService(
    private val service: TextbookService = HttpTextbookService()
) : TextbookEditionService {
    override suspend fun fetchEditions(request: TextbookEditionRequest): TextbookEditionResponse {
        val query = request.query.trim()
        val options = service.fetchFilters()
        options.configurationError?.let {
            throw TextbookRequestError(200, "TEXTBOOK_CONFIGURATION", message = it)
        }
        // An empty query keeps every edition; otherwise the name or pinyin must contain the query,
        // ignoring case.
        val matches = options.editions.filter { option ->
            query.isEmpty() || option.name.contains(query, ignoreCase = true) ||
                option.pinyin?.contains(query, ignoreCase = true) == true
        }
        val common = matches.filter { it.common }
        // Pinyin "renjiao" goes under "R"; missing pinyin or a non-letter first character goes
        // under "#".
        val grouped = matches.groupBy { option ->
            option.pinyin?.trim()?.firstOrNull()?.uppercaseChar()
                ?.takeIf { it in 'A'..'Z' }?.toString() ?: "#"
        }
        val sections = buildList {
            if (common.isNotEmpty()) add(TextbookEditionSection("common", "常用", common))
            // false sorts before true, so "#" comes last and the letters run from A to Z.
            grouped.keys.sortedWith(compareBy<String> { it == "#" }.thenBy { it })
                .forEach { key -> add(TextbookEditionSection(key, key, grouped.getValue(key))) }
        }
        return TextbookEditionResponse(sections)
    }
}
