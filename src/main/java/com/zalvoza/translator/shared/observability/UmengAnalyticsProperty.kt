/*
 * Limits analytics property values to string, int, long, double or boolean, and objectValue
 * unwraps each for the client's untyped map.
 */
package com.zalvoza.translator.shared.observability

sealed class UmengAnalyticsProperty {
    data class StringValue(val value: String) : UmengAnalyticsProperty()
    data class IntValue(val value: Int) : UmengAnalyticsProperty()
    data class LongValue(val value: Long) : UmengAnalyticsProperty()
    data class DoubleValue(val value: Double) : UmengAnalyticsProperty()
    data class BoolValue(val value: Boolean) : UmengAnalyticsProperty()

    fun objectValue(): Any {
        /**
         * The when covers every sealed subclass without an else branch, so adding a subclass
         * forces a new branch here.
         */
        return when (val property = this) {
            is StringValue -> property.value
            is IntValue -> property.value
            is LongValue -> property.value
            is DoubleValue -> property.value
            is BoolValue -> property.value
        }
    }
}
