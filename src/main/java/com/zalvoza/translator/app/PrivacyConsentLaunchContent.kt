/*
 * Bundles the app config with the remote legal page catalog as one value.
 */
package com.zalvoza.translator.app

internal data class PrivacyConsentLaunchContent(
    val appConfig: AppConfig,
    val remoteLegalPages: RemoteLegalPageCatalog,
)
