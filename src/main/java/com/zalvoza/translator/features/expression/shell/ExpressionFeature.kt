package com.zalvoza.translator.features.expression.shell

import androidx.compose.runtime.Composable
import com.zalvoza.translator.services.jieli.device.JieliDeviceEvent
import kotlinx.coroutines.flow.SharedFlow

class ExpressionFeature(
    private val dependencies: ExpressionScreenDependencies
) {
    val deviceEvents: SharedFlow<JieliDeviceEvent>
        get() = dependencies.deviceEvents

    @Composable
    fun makeScreen(
        deviceEvents: SharedFlow<JieliDeviceEvent>? = null,
        onClose: (() -> Unit)? = null,
        onSwitchMode: (() -> Unit)? = null,
        onStartPractice: (() -> Unit)? = null
    ) {
        // A null argument falls back to the dependencies' own event flow.
        val resolvedDeviceEvents = deviceEvents ?: dependencies.deviceEvents

        // Only copy the dependencies when the caller overrides something
        val needsOverride = deviceEvents != null ||
            onClose != null ||
            onSwitchMode != null ||
            onStartPractice != null

        // Without overrides, the original instance is passed on unchanged.
        val resolvedDependencies = if (!needsOverride) {
            dependencies
        } else {
            // Callbacks come straight from the arguments, so once any override is given, an
            // omitted callback becomes null.
            // The home has no close or mode-switch callback in its dependencies; starting practice
            // opens scenario practice.
            dependencies.copy(
                deviceEvents = resolvedDeviceEvents,
                onOpenScenarioPractice = onStartPractice
            )
        }

        ExpressionScreen(dependencies = resolvedDependencies)
    }
}
