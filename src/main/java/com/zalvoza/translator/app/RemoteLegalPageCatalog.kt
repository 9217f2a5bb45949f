/*
 * Maps each legal page kind to an optional URL and builds a RemoteLegalPage only when that kind's
 * URL is present, taking the title from the kind.
 */
package com.zalvoza.translator.app

data class RemoteLegalPageCatalog(
    val userAgreementUrl: String?,
    val privacyPolicyUrl: String?,
    val aboutUsUrl: String?,
    val contactUsUrl: String?,
) {
    /**
     * Returns null when the kind's URL is null. The when covers every enum value, so adding a kind
     * needs a new branch here.
     */
    fun page(kind: RemoteLegalPageKind): RemoteLegalPage? {
        return when (kind) {
            RemoteLegalPageKind.UserAgreement -> {
                userAgreementUrl?.let { RemoteLegalPage(kind = kind, title = kind.title, url = it) }
            }
            RemoteLegalPageKind.PrivacyPolicy -> {
                privacyPolicyUrl?.let { RemoteLegalPage(kind = kind, title = kind.title, url = it) }
            }
            RemoteLegalPageKind.AboutUs -> {
                aboutUsUrl?.let { RemoteLegalPage(kind = kind, title = kind.title, url = it) }
            }
            RemoteLegalPageKind.ContactUs -> {
                contactUsUrl?.let { RemoteLegalPage(kind = kind, title = kind.title, url = it) }
            }
        }
    }

    companion object {
        /**
         * All URLs are null, so page() returns null for every kind.
         */
        val Default: RemoteLegalPageCatalog =
            RemoteLegalPageCatalog(
                userAgreementUrl = null,
                privacyPolicyUrl = null,
                aboutUsUrl = null,
                contactUsUrl = null,
            )
    }
}
