/*
 * Describes one legal page by kind, title and URL.
 */
package com.zalvoza.translator.app

data class RemoteLegalPage(
    val kind: RemoteLegalPageKind,
    val title: String,
    val url: String,
)
