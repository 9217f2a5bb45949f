/*
 * Contract for submitting one listening segment, with no result returned.
 */
package com.zalvoza.translator.features.listen.reporting

interface ListenLearningReporting {
    fun reportSegment(segment: ListenLearningSegment)
}
