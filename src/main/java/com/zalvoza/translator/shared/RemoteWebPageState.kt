package com.zalvoza.translator.shared

/**
 * Internal, so shared by the screen file and this one.
 */
internal enum class RemoteWebPageState {
    Loading,
    Loaded,
    Failed
}
