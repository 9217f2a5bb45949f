/*
 * Contract for observing or loading privacy consent once, and for recording acceptance.
 */
package com.zalvoza.translator.app

import kotlinx.coroutines.flow.Flow

interface PrivacyConsentStoring {
    val hasAcceptedPrivacyConsent: Flow<Boolean>
    suspend fun loadHasAcceptedPrivacyConsent(): Boolean
    suspend fun markPrivacyConsentAccepted()
}
