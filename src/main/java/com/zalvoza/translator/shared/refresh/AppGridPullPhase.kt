package com.zalvoza.translator.shared.refresh

/** The gesture a pull-to-refresh is currently showing. `Ready` is the release-to-refresh range. */
internal enum class AppGridPullPhase { Idle, Pulling, Ready, Refreshing }
