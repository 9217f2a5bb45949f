/*
 * Wraps a JieliOtaFeature receiver as a no-argument function; invoking it casts the receiver and
 * calls dismissDialog.
 */
package com.zalvoza.translator.features.settings.ota

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JieliOtaDismissDialogReference2(receiver: Any?) : FunctionReferenceImpl(0, receiver, JieliOtaFeature::class.java, "dismissDialog", "dismissDialog()V", 0), () -> Any? {
    override fun invoke() {
        (this.receiver as JieliOtaFeature).dismissDialog()
    }
}
