/*
 * Maps a nullable grammar accuracy percentage to a title-and-message badge through fixed
 * thresholds, tested from highest to lowest.
 */
package com.zalvoza.translator.features.learningreport

data class ReportGrammarAchievement(
    val title: String,
    val message: String,
) {
    companion object {
        /**
         * Picks the badge title and message for a grammar accuracy percentage.
         */
        fun forAccuracy(value: Double?): ReportGrammarAchievement {
            // A null value returns the encouragement badge before any threshold is tested.
            val accuracy = value
                ?: return ReportGrammarAchievement(
                    title = "继续练习",
                    message = "继续大胆开口，期待下一次进步！",
                )

            // Branches run top-down, so each value gets the first band whose lower bound it meets:
            // 85.0 fails 100 but passes 80, giving the second badge.
            return when {
                accuracy >= 100.0 -> ReportGrammarAchievement(
                    title = "英语达人",
                    message = "鉴定完毕，完全是小天才来的！",
                )
                accuracy >= 80.0 -> ReportGrammarAchievement(
                    title = "语法高手",
                    message = "表现很棒，语法掌握得越来越地道啦！",
                )
                accuracy >= 60.0 -> ReportGrammarAchievement(
                    title = "稳步提升",
                    message = "继续加油，多练几次就会更棒咯！",
                )
                // The comparison is strict, so exactly 0.0, negatives and NaN fall through to the
                // else badge.
                accuracy > 0.0 -> ReportGrammarAchievement(
                    title = "勇敢开口",
                    message = "没关系，勇敢开口就是进步，再试一次吧！",
                )
                else -> ReportGrammarAchievement(
                    title = "开口勇士",
                    message = "别灰心，敢于开口就是很棒的开始！",
                )
            }
        }
    }
}
