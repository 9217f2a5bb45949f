/*
 * Declares the words-fetch contract and maps a detail action to a word route; wordRoute takes the
 * unit from unit actions, builds the request and scope from it, then picks a mode.
 */
package com.zalvoza.translator.features.textbooks


interface TextbookWordsService {
    suspend fun fetchWords(request: TextbookWordsRequest): TextbookWordsResponse
}

fun TextbookDetail.wordRoute(
    action: TextbookDetailAction,
): TextbookWordRoute {
    // Only unit actions carry a unit; PlayAll and ReciteAll yield null, so the request spans the
    // whole book under the fixed all-words title.
    val unit = when (action) {
        is TextbookDetailAction.PlayUnit -> action.unit
        is TextbookDetailAction.StudyUnit -> action.unit
        else -> null
    }
    val scope = TextbookWordScope(
        request = TextbookWordsRequest(
            textbookId = book.id,
            unitId = unit?.id,
        ),
        title = unit?.title ?: "全部单词",
        textbookName = book.textbookName,
        units = units.map {
            TextbookUnitSnapshot(
                id = it.id,
                name = it.title,
                wordCount = it.wordCount,
            )
        },
    )
    // This when has no else branch, so any new action kind must be given a mode here.
    val mode = when (action) {
        TextbookDetailAction.PlayAll,
        is TextbookDetailAction.PlayUnit,
        -> TextbookWordMode.Playback

        is TextbookDetailAction.StudyUnit -> TextbookWordMode.Learn
        TextbookDetailAction.ReciteAll -> TextbookWordMode.Recite
    }
    return TextbookWordRoute(scope, mode)
}

/**
 * Returns a new randomly ordered list and leaves the input unchanged.
 */
fun shuffledTextbookWords(words: List<TextbookWord>): List<TextbookWord> = words.shuffled()
