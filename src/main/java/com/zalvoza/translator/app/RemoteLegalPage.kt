package com.zalvoza.translator.app

/**
 * One remote legal document: its kind, display title and address.
 */
internal data class RemoteLegalPage(
    val kind: RemoteLegalPageKind,
    val title: String,
    val url: String,
)
