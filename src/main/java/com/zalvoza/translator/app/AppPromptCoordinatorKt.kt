/*
 * A composable gate that registers its prompt kind with the coordinator and shows its content only
 * while that kind is pending and has the highest priority.
 */
@file:JvmName("AppPromptCoordinatorKt")

package com.zalvoza.translator.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect

@Composable
fun AppPromptGate(
    coordinator: AppPromptCoordinator,
    kind: AppPromptKind,
    isPending: Boolean,
    content: @Composable () -> Unit,
) {
    LaunchedEffect(coordinator, kind, isPending) {
        coordinator.setPending(kind = kind, isPending = isPending)
    }

    // Clears the captured kind when the gate leaves composition or its keys change, so a removed
    // gate cannot hold back lower prompts.
    DisposableEffect(coordinator, kind) {
        onDispose {
            coordinator.setPending(kind = kind, isPending = false)
        }
    }

    if (isPending && coordinator.isTop(kind)) {
        content()
    }
}
