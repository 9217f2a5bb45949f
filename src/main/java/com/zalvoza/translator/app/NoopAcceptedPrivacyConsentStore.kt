/*
 * Consent store that always reports acceptance: the flow emits true once, loading returns true,
 * and marking does nothing.
 */
package com.zalvoza.translator.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

internal object NoopAcceptedPrivacyConsentStore : PrivacyConsentStoring {
    override val hasAcceptedPrivacyConsent: Flow<Boolean> = flowOf(true)

    override suspend fun loadHasAcceptedPrivacyConsent(): Boolean = true

    override suspend fun markPrivacyConsentAccepted() = Unit
}
