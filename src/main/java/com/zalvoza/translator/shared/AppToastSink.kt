/*
 * Lets callers post toasts through the one abstract show method, which showLoading and showSuccess
 * both call after building the model; dismiss does nothing unless an implementation overrides it.
 */
package com.zalvoza.translator.shared

interface AppToastSink {
    fun show(toast: AppToastModel)

    /**
     * Loading toasts get a null duration, so they carry no set duration of their own.
     */
    fun showLoading(message: String) {
        show(
            AppToastModel(
                message = message,
                style = AppToastStyle.Loading,
                accessory = AppToastAccessory.Loading,
                durationNanoseconds = null
            )
        )
    }

    fun showSuccess(message: String, durationNanoseconds: Long = AppToastDurations.Standard) {
        show(
            AppToastModel(
                message = message,
                style = AppToastStyle.Success,
                accessory = AppToastAccessory.None,
                durationNanoseconds = durationNanoseconds
            )
        )
    }

    fun dismiss() = Unit
}
