/*
 * Two expression modes, each pairing an id with a display title.
 */
package com.zalvoza.translator.features.expression.shell

enum class ExpressionMode(val id: String, val title: String) {
    Translation("translation", "实时翻译"),
    Correction("correction", "语法纠错")
}
