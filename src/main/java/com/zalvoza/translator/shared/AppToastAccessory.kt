/*
 * The extra element a toast shows: a named image, a loading indicator, or nothing.
 */
package com.zalvoza.translator.shared

sealed class AppToastAccessory {
    data class Image(val imageName: String) : AppToastAccessory()
    data object Loading : AppToastAccessory()
    data object None : AppToastAccessory()
}
