package com.zalvoza.translator.services.jieli.ota

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the upgrade links with ACTION_VIEW. A market link reports false when no app store takes
 * it, so the caller can fall back to the download page.
 */
class IntentSoftwareUpgradeLauncher(
    private val context: Context,
) : AndroidSoftwareUpgradeLaunching {
    override fun openMarketUrl(url: String): Boolean = open(url)

    override fun openFallbackUrl(url: String) {
        open(url)
    }

    private fun open(url: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
