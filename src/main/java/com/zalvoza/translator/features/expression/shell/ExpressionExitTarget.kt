/*
 * Each target holds a verb phrase that is combined with the running mode's title to build the exit
 * dialog's title and confirmation message.
 */
package com.zalvoza.translator.features.expression.shell

enum class ExpressionExitTarget(private val entryVerb: String) {
    Textbooks("进入教材学习"),
    VocabularyBook("进入生词本"),
    ScenarioPractice("开始情景练习"),
    Listen("进入熏听"),
    LearningReport("查看成长报告"),
    Settings("进入设置"),
    ;

    fun dialogTitle(runningMode: ExpressionMode): String = "退出${runningMode.title}模式"

    /**
     * The target's verb phrase comes first, then the running mode's title, then the confirmation
     * question.
     */
    fun message(runningMode: ExpressionMode): String =
        "${entryVerb}需要先退出${runningMode.title}，确认退出吗？"
}
