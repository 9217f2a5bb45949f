/*
 * Tags each dialog event kind with the generation it belongs to.
 */
package com.zalvoza.translator.services.recognition

data class FunAsrDialogEvent(
    val generation: Long,
    val kind: FunAsrDialogEventKind,
)
