package com.zalvoza.translator.shared

/**
 * Private at top level, so visible only inside this file.
 */
private enum class RemoteWebPageState {
    Loading,
    Loaded,
    Failed
}
