/*
 * Holds one value in a StateFlow and exposes it as a read-only flow and as a current value. The
 * value changes only through update.
 */
package com.zalvoza.translator.features.expression.shell.presentation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExpressionPresentationProjectionState<Value>(
    initialValue: Value
) {
    private val mutableValueFlow = MutableStateFlow(initialValue)
    val valueFlow: StateFlow<Value> = mutableValueFlow.asStateFlow()
    val value: Value
        get() = mutableValueFlow.value

    /**
     * Compares values with equals. An equal value returns false and leaves the flow alone, and
     * true means the new value was set.
     */
    fun update(newValue: Value): Boolean {
        if (mutableValueFlow.value == newValue) {
            return false
        }
        mutableValueFlow.value = newValue
        return true
    }
}
