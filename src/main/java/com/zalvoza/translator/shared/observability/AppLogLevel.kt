/*
 * Log severity levels; AppLogFormatter prints the label only for Warning and Error.
 */
package com.zalvoza.translator.shared.observability

enum class AppLogLevel(val logLabel: String) {
    Debug("调试"),
    Info("信息"),
    Warning("警告"),
    Error("错误")
}
