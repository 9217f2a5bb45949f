/*
 * Maps settings text roles onto shared AppTextStyles.
 */
package com.zalvoza.translator.features.settings.styling

import com.zalvoza.translator.shared.AppTextStyles

internal object SettingsTypography {
    val title = AppTextStyles.bodyLargeMedium
    val rowTitle = AppTextStyles.bodyLarge
    val permissionStatus = AppTextStyles.body
    /**
     * Shares bodyLargeMedium with title, and permissionStatus shares body with secondaryText.
     */
    val deviceName = AppTextStyles.bodyLargeMedium
    val deviceMeta = AppTextStyles.caption
    val secondaryText = AppTextStyles.body
}
