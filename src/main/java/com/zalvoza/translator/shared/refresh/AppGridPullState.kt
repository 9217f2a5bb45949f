package com.zalvoza.translator.shared.refresh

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

/**
 * Drives a pull-to-refresh area from a nested-scroll connection.
 *
 * The area grows as the user drags down from the top, becomes refresh-ready at full travel, *stays open*
 * while refreshing, and collapses once the refresh completes or when the pull is released early.
 */
internal class AppGridPullState(
    /** Height kept while idle. */
    private val restingPx: Float,
    /** Height once pulled all the way. */
    private val fullPx: Float,
    /** Finger travel that maps the resting height onto the full height. */
    private val travelPx: Float,
) {
    private var pullPx by mutableFloatStateOf(0f)
    private var refreshing by mutableStateOf(false)
    private var collapsing by mutableStateOf(false)

    /**
     * The owner can take a moment between releasing the pull and its loading flag coming up — render
     * the refreshing state across that gap too.
     */
    private var waitingForRefresh by mutableStateOf(false)
    /**
     * Plain field, not observable state: only syncRefreshing reads it.
     */
    private var wasRefreshing = false

    /** 0 = resting, 1 = refresh-ready. */
    val progress: Float
        get() = (pullPx / travelPx).coerceIn(0f, 1f)

    /**
     * With resting 40, full 120 and progress 0.5, the height is 80.
     */
    val areaHeightPx: Float
        get() = if (refreshing || waitingForRefresh) fullPx else restingPx + (fullPx - restingPx) * progress

    val phase: AppGridPullPhase
        get() = when {
            refreshing || waitingForRefresh -> AppGridPullPhase.Refreshing
            // A collapse reports Idle while its animation still passes through partial progress.
            collapsing -> AppGridPullPhase.Idle
            progress >= 1f -> AppGridPullPhase.Ready
            progress > 0f -> AppGridPullPhase.Pulling
            else -> AppGridPullPhase.Idle
        }

    /** Reveal progress of the hint while pulling; fully shown once refreshing. */
    val hintAlpha: Float
        get() = if (phase == AppGridPullPhase.Refreshing) 1f else ((progress - .5f) / .15f).coerceIn(0f, 1f)

    /**
     * Returns how much of [delta] was consumed; `0f` lets the grid scroll normally. Only a downward drag
     * that starts from the top claims the gesture, and only while [enabled].
     */
    fun consumeDrag(delta: Float, atTop: Boolean, enabled: Boolean): Float {
        if (!enabled || refreshing || waitingForRefresh || collapsing) return 0f
        val next = when {
            delta > 0f && atTop -> (pullPx + delta).coerceAtMost(travelPx)
            // An upward drag retracts the pull before the grid scrolls: pull 30 and delta -50
            // consume -30, leaving -20.
            delta < 0f && pullPx > 0f -> (pullPx + delta).coerceAtLeast(0f)
            else -> return 0f
        }
        val consumed = next - pullPx
        pullPx = next
        return consumed
    }

    /**
     * Releases a pull. Returns `true` when it triggered a refresh, `false` otherwise; a pull that is not
     * refresh-ready collapses.
     *
     * `onRefresh` (the owner's reload) is invoked here.
     */
    suspend fun release(enabled: Boolean, onRefresh: () -> Unit): Boolean = when {
        refreshing -> false
        waitingForRefresh -> false
        collapsing -> false
        enabled && progress >= 1f -> {
            // Set before onRefresh so the area stays at full height until the owner's flag syncs.
            waitingForRefresh = true
            onRefresh()
            true
        }
        else -> {
            collapse()
            false
        }
    }

    /** Synchronizes with the owner's loading flag; starting → stopping is the refresh-complete edge. */
    suspend fun syncRefreshing(value: Boolean) {
        // Repeats are skipped, but a false while a released pull is waiting still collapses it.
        if (refreshing == value && !waitingForRefresh) return
        refreshing = value
        if (value) {
            wasRefreshing = true
            waitingForRefresh = false
            pullPx = travelPx
        } else if (wasRefreshing || waitingForRefresh) {
            // Also collapses when the pull was released but the loading flag never came up.
            wasRefreshing = false
            waitingForRefresh = false
            // Restart from full travel so the collapse shrinks from the height shown while
            // refreshing.
            pullPx = travelPx
            collapse()
        }
    }

    private suspend fun collapse() {
        if (pullPx <= 0f) return
        collapsing = true
        try {
            animate(initialValue = pullPx, targetValue = 0f, animationSpec = tween(durationMillis = 200)) { value, _ ->
                pullPx = value
            }
        } finally {
            // Reset even on cancellation, or every later drag and release would be ignored.
            collapsing = false
        }
    }

    fun connection(
        atTop: () -> Boolean,
        enabled: () -> Boolean,
        onRefresh: () -> Unit,
    ): NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            if (source != NestedScrollSource.UserInput) {
                Offset.Zero
            } else {
                Offset(0f, consumeDrag(available.y, atTop(), enabled()))
            }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            if (source != NestedScrollSource.UserInput) {
                Offset.Zero
            } else {
                // This is what is left after the grid scrolled, so a drag that reaches the top
                // continues as a pull.
                Offset(0f, consumeDrag(available.y, atTop(), enabled()))
            }

        // A triggered refresh consumes the whole fling so the grid stays put; otherwise the fling
        // passes through once any collapse finishes.
        override suspend fun onPreFling(available: Velocity): Velocity =
            if (!release(enabled(), onRefresh)) Velocity.Zero else available
    }
}
