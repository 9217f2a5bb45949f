/*
 * Maps settings-screen colour roles onto shared AppColors tokens, so screens name a role and not a
 * palette entry.
 */
package com.zalvoza.translator.features.settings.styling

import com.zalvoza.translator.shared.AppColors

internal object SettingsColors {
    val background = AppColors.surfaceSecondary
    val cardBackground = AppColors.surfacePrimary
    val deviceImageBackground = AppColors.surfaceAccentSubtle
    val placeholderBackground = AppColors.surfaceAccentSubtle
    val textPrimary = AppColors.textPrimary
    /**
     * The tiers do not line up by name: textSecondary uses textQuaternary, and the authorized
     * permission status uses textTertiary while the unauthorized status uses textSecondary.
     */
    val textSecondary = AppColors.textQuaternary
    val permissionStatusAuthorized = AppColors.textTertiary
    val permissionStatusUnauthorized = AppColors.textSecondary
    val chevron = AppColors.textSecondary
    /**
     * Dividers reuse the page background colour.
     */
    val cardDivider = AppColors.surfaceSecondary
    val statusConnected = AppColors.statusConnected
    val statusDisconnected = AppColors.statusDisconnected
    val batteryNormal = AppColors.batteryNormal
    val batteryLow = AppColors.batteryLow
    val batteryCritical = AppColors.batteryCritical
}
