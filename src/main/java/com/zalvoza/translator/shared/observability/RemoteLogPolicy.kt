/*
 * Decides which log events are exported: Debug never, Warning and Error always, and Info only when
 * its name is in infoEventNames, which is empty by default.
 */
package com.zalvoza.translator.shared.observability

data class RemoteLogPolicy(
    private val infoEventNames: Set<String> = emptySet()
) {
    fun shouldExport(event: AppLogEvent): Boolean =
        when (event.level) {
            AppLogLevel.Debug -> false
            AppLogLevel.Info -> event.name in infoEventNames
            AppLogLevel.Warning, AppLogLevel.Error -> true
        }
}
