/*
 * Closed set of actions on a textbook's detail: recite or play the whole book, or play or study
 * one unit, which is carried in the action.
 */
package com.zalvoza.translator.features.textbooks

sealed interface TextbookDetailAction {
    data object ReciteAll : TextbookDetailAction
    data object PlayAll : TextbookDetailAction
    data class PlayUnit(val unit: TextbookUnit) : TextbookDetailAction
    data class StudyUnit(val unit: TextbookUnit) : TextbookDetailAction
}
