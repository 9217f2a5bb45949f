/*
 * One titled, identified group of TextbookOption items inside a TextbookEditionResponse.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookEditionSection(
    val id: String,
    val title: String,
    val items: List<TextbookOption>,
)
