/*
 * Wraps a JieliOtaFeature receiver as a zero-argument function that calls its dismissDialog method
 * when invoked.
 */
package com.zalvoza.translator.features.settings.ota

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JieliOtaDismissDialogReference1(receiver: Any?) : FunctionReferenceImpl(0, receiver, JieliOtaFeature::class.java, "dismissDialog", "dismissDialog()V", 0), () -> Any? {
    override fun invoke() {
        (this.receiver as JieliOtaFeature).dismissDialog()
    }
}
