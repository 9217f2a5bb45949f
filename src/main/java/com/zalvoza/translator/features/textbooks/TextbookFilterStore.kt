/*
 * Storage interface for loading and saving the user's selected textbook filter.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookFilterStore {
    fun load(): SavedTextbookFilter
    fun save(selection: SavedTextbookFilter)
}
