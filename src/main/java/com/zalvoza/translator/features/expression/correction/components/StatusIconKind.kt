/*
 * Status icon choices: a progress indicator or a warning.
 */
package com.zalvoza.translator.features.expression.correction.components

internal enum class StatusIconKind {
    Progress,
    Warning
}
