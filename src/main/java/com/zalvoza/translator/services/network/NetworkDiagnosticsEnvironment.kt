/*
 * Keeps one application context for network diagnostics. configure stores
 * context.applicationContext, never the passed context itself.
 */
package com.zalvoza.translator.services.network

import android.content.Context

object NetworkDiagnosticsEnvironment {
    @Volatile
    var applicationContext: Context? = null

    fun configure(context: Context) {
        applicationContext = context.applicationContext
    }
}
