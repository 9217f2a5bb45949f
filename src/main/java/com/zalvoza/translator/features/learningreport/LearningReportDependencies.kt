package com.zalvoza.translator.features.learningreport

/**
 * Injection seam for the Learning Report module: the [LearningReportFetcher],
 * a provider for the report's device serial and an optional debug seed.
 */
class LearningReportDependencies(
    val fetcher: LearningReportFetcher,
    val reportDeviceSnProvider: suspend () -> String,
    val debugSeed: LearningReportDebugSeed? = null,
)
