/*
 * Holds the app's top-level routes; Expression is the only one.
 */
package com.zalvoza.translator.app

internal enum class TranslatorAppRoute {
    Expression,
}
