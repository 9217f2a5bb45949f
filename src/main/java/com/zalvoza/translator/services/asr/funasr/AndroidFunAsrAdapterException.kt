/*
 * Defines the closed set of unchecked errors for the Android Fun-ASR adapter; variants holding a
 * code put that number in their message, and a when over this sealed type can cover each case.
 */
package com.zalvoza.translator.services.asr.funasr

sealed class AndroidFunAsrAdapterException(message: String) : RuntimeException(message) {
    data class InitializeFailed(val code: Int) : AndroidFunAsrAdapterException(
        "Fun-ASR initialize failed: $code",
    )

    data class StartFailed(val code: Int) : AndroidFunAsrAdapterException("Fun-ASR start failed: $code")

    data class CancelFailed(val code: Int) : AndroidFunAsrAdapterException("Fun-ASR cancel failed: $code")

    /**
     * Carries no code, so each raise is the same singleton instance.
     */
    data object InvalidConfiguration : AndroidFunAsrAdapterException("Invalid Fun-ASR configuration")

    data object Released : AndroidFunAsrAdapterException("Fun-ASR adapter has been released")

    data class SetParametersFailed(val code: Int) : AndroidFunAsrAdapterException(
        "Fun-ASR setParams failed: $code",
    )
}
