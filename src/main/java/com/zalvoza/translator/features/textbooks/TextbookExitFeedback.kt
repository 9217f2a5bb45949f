/*
 * Turns reviewed and total counts into an end-of-session title, a tiered message and an action
 * label.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookExitFeedback(
    val reviewed: Int,
    val total: Int
) {
    val isComplete: Boolean
        get() = total > 0 && reviewed >= total

    val title: String
        get() = "共复习了 $reviewed 个单词"

    val message: String
        get() = when {
            isComplete -> "太棒了！今天的单词全部复习完成！"
            // Long math compares percentages exactly: 8 of 10 gives 800 >= 800, which hits this
            // 80% tier; a total of 0 also lands here.
            reviewed * 100L >= total * 80L -> "还差一点点就能达成学习目标啦！"
            reviewed * 100L >= total * 10L -> "坚持一下，单词会越来越熟悉~"
            else -> "已经开始啦，继续背几个单词吧~"
        }

    val actionTitle: String
        get() = if (isComplete) "再背一遍" else "继续学习"
}
