/*
 * Composable lambda that renders the expression screen. Each time it is invoked, it builds a new
 * ExpressionFeature from the stored dependencies and calls makeScreen.
 */
package com.zalvoza.translator.app

import androidx.compose.runtime.Composable
import com.zalvoza.translator.features.expression.shell.ExpressionFeature
import com.zalvoza.translator.features.expression.shell.ExpressionScreenDependencies

private class ExpressionRouteContent(
    private val dependencies: ExpressionScreenDependencies,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ExpressionFeature(dependencies = dependencies).makeScreen()
    }
}
