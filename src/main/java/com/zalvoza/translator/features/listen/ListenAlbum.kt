package com.zalvoza.translator.features.listen

/**
 * 内容库专辑的展示字段。
 *
 * 标签为可读字样：年龄标签与分类标签。
 */
data class ListenAlbum(
    val id: String,
    val title: String,
    val description: String,
    val coverUrl: String? = null,
    val trackCount: Int? = null,
    val ageTagName: String? = null,
    val categoryTagName: String? = null,
) {
    /** 卡片标签 chip：非空白的年龄标签与分类标签，最多两枚。 */
    val displayTags: List<String>
        get() = listOfNotNull(
            ageTagName?.takeIf { it.isNotBlank() },
            categoryTagName?.takeIf { it.isNotBlank() },
        )
}
