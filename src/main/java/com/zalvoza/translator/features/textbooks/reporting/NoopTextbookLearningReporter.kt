/*
 * Implements textbook word-view reporting as a singleton that drops every report.
 */
package com.zalvoza.translator.features.textbooks.reporting

object NoopTextbookLearningReporter : TextbookLearningReporting {
    override fun reportWordViewed(view: TextbookWordView) = Unit
}
