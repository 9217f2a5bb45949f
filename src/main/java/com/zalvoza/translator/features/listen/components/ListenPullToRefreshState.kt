/*
 * Keeps a pull distance in Compose state that nested scroll drags grow or shrink, and derives
 * progress, phase and area height from it and two refresh flags. The returned connection sends
 * user drags to consumeDrag before and after the child scrolls, and sends each pre-fling to
 * release. On release, the pull either calls onRefresh or animates closed. The caller then reports
 * the refreshing flag through onRefreshingChanged, which holds the pull open and collapses it once
 * a refresh ends.
 */
package com.zalvoza.translator.features.listen.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

class ListenPullToRefreshState(
    private val restingPx: Float,
    private val fullPx: Float,
    private val fullPullPx: Float,
) {
    /**
     * consumeDrag keeps this within 0..fullPullPx; being snapshot state, the derived getters
     * update readers when it changes.
     */
    private var pullPx: Float by mutableFloatStateOf(0f)
    private var isRefreshing: Boolean by mutableStateOf(false)
    private var isCollapsing: Boolean by mutableStateOf(false)

    /**
     * Plain field, not state: it tells a refresh that ended apart from a false flag that was never
     * true.
     */
    private var wasRefreshing = false

    val progress: Float get() = listenPullProgress(pullPx, fullPullPx)
    val phase: ListenPullPhase get() = listenPullPhase(progress, isRefreshing, isCollapsing)
    val areaHeightPx: Float
        get() = listenPullAreaHeightPx(progress, restingPx, fullPx, isRefreshing)

    /** Applies a vertical drag to the pull, returning the y consumed by the pull area. */
    fun consumeDrag(deltaY: Float, atTop: () -> Boolean): Float {
        return when {
            // Example: pullPx 90, fullPullPx 100, deltaY 30 gives next 100 and consumed 10, so the
            // other 20 stays available to the list.
            deltaY > 0f && atTop() -> {
                val next = (pullPx + deltaY).coerceAtMost(fullPullPx)
                val consumed = next - pullPx
                pullPx = next
                consumed
            }
            // Upward drags close an open pull before the list moves, whether or not it is at the
            // top; pullPx 20 with deltaY -50 consumes -20.
            deltaY < 0f && pullPx > 0f -> {
                val next = (pullPx + deltaY).coerceAtLeast(0f)
                val consumed = next - pullPx
                pullPx = next
                consumed
            }
            else -> 0f
        }
    }

    /** Resolves a release: triggers the refresh intent or collapses, and leaves an active refresh alone. */
    suspend fun release(velocity: Velocity, onRefresh: () -> Unit): Velocity {
        if (isRefreshing) return Velocity.Zero
        if (listenShouldRefresh(progress)) {
            // Pins the area open until the refreshing flag arrives, and returning the whole
            // velocity consumes the fling.
            pullPx = fullPullPx
            onRefresh()
            return velocity
        }
        collapse()
        return Velocity.Zero
    }

    /** Keeps the pull open while refreshing and collapses when a real refresh ends. */
    suspend fun onRefreshingChanged(isRefreshing: Boolean) {
        this.isRefreshing = isRefreshing
        when {
            isRefreshing -> {
                wasRefreshing = true
                // Also opens the area when a refresh starts without any pull.
                pullPx = fullPullPx
            }
            wasRefreshing -> {
                wasRefreshing = false
                // Drags during a refresh can change pullPx, so it is reset to make the collapse
                // always start from full.
                pullPx = fullPullPx
                collapse()
            }
        }
    }

    private suspend fun collapse() {
        // Skips the animation and the isCollapsing toggle when the pull is already closed.
        if (pullPx <= 0f) return
        isCollapsing = true
        try {
            animate(initialValue = pullPx, targetValue = 0f, animationSpec = tween(200)) { value, _ ->
                pullPx = value
            }
        } finally {
            // Runs even if the collapsing coroutine is cancelled, so the phase cannot stay in
            // collapsing.
            isCollapsing = false
        }
    }

    fun connection(atTop: () -> Boolean, onRefresh: () -> Unit): NestedScrollConnection =
        object : NestedScrollConnection {
            // Lets an open pull shrink before the child scrolls.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
                drag(available, source, atTop)

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset = drag(available, source, atTop)

            override suspend fun onPreFling(available: Velocity): Velocity =
                release(available, onRefresh)
        }

    private fun drag(available: Offset, source: NestedScrollSource, atTop: () -> Boolean): Offset {
        // Pull-to-refresh only responds to direct finger drags, never programmatic/fling scroll.
        if (source != NestedScrollSource.UserInput) return Offset.Zero
        return Offset(0f, consumeDrag(available.y, atTop))
    }
}
