package com.zalvoza.translator.services.jieli.ota

/**
 * Result of JieliOtaSemanticVersion.compare(lhs, rhs), read from lhs: Newer means lhs is the later
 * version.
 */
enum class VersionComparison {
    Older,
    Equal,
    Newer,
}
