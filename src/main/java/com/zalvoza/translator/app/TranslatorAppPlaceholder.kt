/*
 * Names five app placeholder states, from loading to a configuration error.
 */
package com.zalvoza.translator.app

internal enum class TranslatorAppPlaceholder {
    Loading,
    Onboarding,
    Expression,
    ScenarioPractice,
    ConfigurationError,
}
