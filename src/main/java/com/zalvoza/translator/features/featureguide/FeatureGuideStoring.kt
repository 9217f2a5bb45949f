/*
 * Suspending read and write of whether the feature guide was already shown.
 */
package com.zalvoza.translator.features.featureguide

interface FeatureGuideStoring {
    suspend fun hasShownFeatureGuide(): Boolean

    suspend fun markFeatureGuideShown()
}
