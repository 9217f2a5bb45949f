/*
 * Names the two guide pages; declaration order sets each page's pager index.
 */
package com.zalvoza.translator.features.featureguide

internal enum class FeatureGuidePage {
    GrowthReport,
    Textbooks,
}
