/*
 * Names the stages of a pull-to-refresh gesture, from idle to refreshing.
 */
package com.zalvoza.translator.features.listen.components

enum class ListenPullPhase {
    Idle,
    Pulling,
    ReadyToRelease,
    Refreshing,
}
