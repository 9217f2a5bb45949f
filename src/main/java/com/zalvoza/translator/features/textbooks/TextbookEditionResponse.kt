/*
 * Result returned by fetchEditions, holding its list of TextbookEditionSection groups.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookEditionResponse(
    val sections: List<TextbookEditionSection>,
)
