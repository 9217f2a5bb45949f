/*
 * Captures the android.os.Build fields used for device reporting as a plain data class, which can
 * also be built directly with other values.
 */
package com.zalvoza.translator.shared.observability

import android.os.Build

data class AndroidBuildInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val androidVersion: String,
    val sdkInt: Int,
    val incrementalVersion: String,
) {
    companion object {
        /**
         * Build string fields may be null, and orEmpty turns them into empty strings that callers
         * trim and check.
         */
        fun current(): AndroidBuildInfo =
            AndroidBuildInfo(
                manufacturer = Build.MANUFACTURER.orEmpty(),
                brand = Build.BRAND.orEmpty(),
                model = Build.MODEL.orEmpty(),
                androidVersion = Build.VERSION.RELEASE.orEmpty(),
                sdkInt = Build.VERSION.SDK_INT,
                incrementalVersion = Build.VERSION.INCREMENTAL.orEmpty(),
            )
    }
}
