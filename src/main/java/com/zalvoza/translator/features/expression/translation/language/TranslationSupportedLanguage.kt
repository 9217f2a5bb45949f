/*
 * Maps each supported language to its per-service codes for ASR, MT source, MT target and TTS,
 * where null marks a service without that language. resolve turns a service-reported code back
 * into an entry by matching it against each entry's service aliases, built from all its non-null
 * codes plus a few extra tags. Entries are checked in declaration order, so the first entry with a
 * matching alias wins.
 */
package com.zalvoza.translator.features.expression.translation.language

import kotlinx.serialization.Serializable

@Serializable
enum class TranslationSupportedLanguage(
    val displayName: String,
    val shortLabel: String,
    val asrCode: String,
    val mtSourceCode: String?,
    val mtTargetCode: String?,
    val ttsCode: String?,
) {
    Chinese("中文", "中", "zh", "zh", "zh", "zh"),
    /**
     * Cantonese has only an ASR code, so resolve can map it only through "yue".
     */
    Cantonese("粤语", "粤", "yue", null, null, null),
    English("英语", "英", "en", "en", "en", "en"),
    Japanese("日语", "日", "ja", "ja", "ja", "ja"),
    German("德语", "德", "de", "de", "de", "de"),
    Korean("韩语", "韩", "ko", "ko", "ko", "ko"),
    Russian("俄语", "俄", "ru", "ru", "ru", "ru"),
    French("法语", "法", "fr", "fr", "fr", "fr"),
    Portuguese("葡萄牙语", "葡", "pt", "pt", "pt", "pt"),
    Arabic("阿拉伯语", "阿", "ar", "ar", "ar", null),
    Italian("意大利语", "意", "it", "it", "it", "it"),
    Spanish("西班牙语", "西", "es", "es", "es", "es"),
    Hindi("印地语", "印地", "hi", "hi", "hi", null),
    Indonesian("印度尼西亚语", "印尼", "id", "id", "id", null),
    Thai("泰语", "泰", "th", "th", "th", null),
    Turkish("土耳其语", "土", "tr", "tr", "tr", null),
    Ukrainian("乌克兰语", "乌", "uk", "uk", "uk", null),
    Vietnamese("越南语", "越", "vi", "vi", "vi", null),
    Czech("捷克语", "捷", "cs", "cs", "cs", null),
    Danish("丹麦语", "丹", "da", "da", "da", null),
    Filipino("菲律宾语", "菲", "tl", "tl", "tl", null),
    Finnish("芬兰语", "芬", "fi", "fi", "fi", null),
    Icelandic("冰岛语", "冰", "is", null, null, null),
    Malay("马来语", "马", "ms", "ms", "ms", null),
    /**
     * Norwegian uses "no" for ASR but "nb" for MT, so resolve accepts both tags.
     */
    Norwegian("挪威语", "挪", "no", "nb", "nb", null),
    Polish("波兰语", "波", "pl", "pl", "pl", null),
    Swedish("瑞典语", "瑞", "sv", "sv", "sv", null),
    Dutch("荷兰语", "荷", "nl", "nl", "nl", null),
    Greek("希腊语", "希", "el", "el", "el", null),
    Hungarian("匈牙利语", "匈", "hu", "hu", "hu", null),
    Romanian("罗马尼亚语", "罗", "ro", "ro", "ro", null),
    Bulgarian("保加利亚语", "保", "bg", "bg", "bg", null),
    Croatian("克罗地亚语", "克", "hr", "hr", "hr", null),
    Slovak("斯洛伐克语", "斯", "sk", "sk", "sk", null);

    /**
     * Unlike getServiceAliases, this returns only the ASR code, with no MT, TTS or extra tags.
     */
    fun getAsrDetectedAliases(): Set<String> = setOf(asrCode)

    /**
     * Set order is asrCode first, then extra tags, then MT and TTS codes; duplicates such as
     * Chinese's four "zh" collapse to one.
     */
    fun getServiceAliases(): Set<String> =
        buildSet {
            add(asrCode)
            // Filipino also answers to "fil" besides "tl", so "fil-PH" resolves to Filipino.
            if (this@TranslationSupportedLanguage == Filipino) {
                add("fil")
            }
            // Croatian also answers to "hbs".
            if (this@TranslationSupportedLanguage == Croatian) {
                add("hbs")
            }
            mtSourceCode?.let(::add)
            mtTargetCode?.let(::add)
            ttsCode?.let(::add)
        }

    companion object {
        /**
         * Returns null for blank input or a code with no matching alias.
         */
        fun resolve(serviceLanguageCode: String): TranslationSupportedLanguage? {
            // Normalizing lets " ZH-Hans " become "zh-hans", which matches Chinese through the
            // prefix "zh-".
            val normalized = serviceLanguageCode.trim().lowercase()
            if (normalized.isEmpty()) {
                return null
            }

            // An alias matches exactly or as a prefix followed by a dash, so "zhx" matches nothing
            // while "pt-BR" matches Portuguese.
            return entries.firstOrNull { language ->
                language.getServiceAliases().any { alias ->
                    normalized == alias || normalized.startsWith("$alias-")
                }
            }
        }
    }
}
