/*
 * Contract for reporting that a textbook word was viewed; the call returns nothing.
 */
package com.zalvoza.translator.features.textbooks.reporting

interface TextbookLearningReporting {
    fun reportWordViewed(view: TextbookWordView)
}
