/*
 * Callable object implementing Function2 over a Composer and an Int. It renders
 * expressionScreenContent with nine stored Boolean flags, four stored callbacks and two stored Int
 * values.
 */
package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.Composer

class ExpressionScreenLambda4(
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val flag7: Boolean,
    private val flag8: Boolean,
    private val onAction0: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val index0: Int,
    private val index1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, value: Int) {
        // Only the first stored Int is altered, with its lowest bit set: 4 becomes 5 and 5 stays
        // 5. The second Int is passed as stored.
        expressionScreenContent(
            flag0,
            flag1,
            flag2,
            flag3,
            flag4,
            flag5,
            flag6,
            flag7,
            flag8,
            onAction0,
            onAction1,
            onAction2,
            onAction3,
            composer,
            index0 or 1,
            index1,
        )
    }
}
