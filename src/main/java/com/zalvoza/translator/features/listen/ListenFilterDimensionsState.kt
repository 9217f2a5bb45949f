/*
 * Models the three states of loading filter dimensions: still loading, failed, or loaded with a
 * list.
 */
package com.zalvoza.translator.features.listen

sealed interface ListenFilterDimensionsState {
    object Loading : ListenFilterDimensionsState

    object LoadFailed : ListenFilterDimensionsState

    data class Loaded(val dimensions: List<ListenFilterDimension>) : ListenFilterDimensionsState
}
