package com.zalvoza.translator.features.expression.correction.components

/**
 * Private to this file, so only code here can use these kinds.
 */
private enum class StatusIconKind {
    Progress,
    Warning
}
