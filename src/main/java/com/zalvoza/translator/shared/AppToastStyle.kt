/*
 * Names the four visual kinds of toast, including Loading, which showLoading uses.
 */
package com.zalvoza.translator.shared

enum class AppToastStyle {
    Success,
    Error,
    Info,
    Loading
}
