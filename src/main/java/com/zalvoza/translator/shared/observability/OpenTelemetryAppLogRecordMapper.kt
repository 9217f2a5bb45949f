/*
 * Turns one app log event into a plain record of strings: body, severity label, event name, record
 * attributes and resource attributes. Record attributes are written in order: domain and name,
 * then device id, then every field part, then pre-context values. Later writes replace earlier
 * keys, so a field part keyed "app.log.name" replaces the built-in one.
 */
package com.zalvoza.translator.shared.observability

object OpenTelemetryAppLogRecordMapper {
    /**
     * The default arguments read the shared logger's context and pre-context at each call, not
     * once.
     */
    fun map(
        event: AppLogEvent,
        resource: RemoteLogResource,
        context: AppLogContextSnapshot = AppLogger.shared.contextSnapshot(),
        preContext: AppLogPreContextPayload? = AppLogger.currentPreContextPayload(),
    ): MappedOpenTelemetryLogRecord {
        val attributes = mutableMapOf<String, String>(
            "app.log.domain" to event.domain.tag,
            "app.log.name" to event.name,
        )
        context.normalizedDeviceSerialNumber?.let { attributes["device.id"] = it }
        event.fields.flatMap { it.parts }.forEach { part ->
            attributes[part.key] = part.value
        }
        // Pre-context is attached only when the event's level sets this flag; otherwise any
        // available payload is dropped.
        val shouldAttachPreContext = event.level.shouldAttachPreContext
        (if (shouldAttachPreContext) preContext else null)?.let { payload ->
            attributes["pre_context_json"] = payload.json
            attributes["pre_context_count"] = payload.count.toString()
            attributes["pre_context_truncated"] = payload.truncated.toString()
            attributes["pre_context_window_size"] = payload.windowSize.toString()
        }

        val resourceAttributes = mutableMapOf<String, String>(
            "service.name" to (resource.attributes["service.name"] ?: resource.serviceName),
        )
        resource.deploymentEnvironment?.let { resourceAttributes["deployment.environment"] = it }
        // putAll runs last, so any key in resource.attributes, including "deployment.environment",
        // overrides the value set above; service.name already prefers that map's entry.
        resourceAttributes.putAll(resource.attributes)

        return MappedOpenTelemetryLogRecord(
            body = event.message,
            severity = when (event.level) {
                AppLogLevel.Debug -> "DEBUG"
                AppLogLevel.Info -> "INFO"
                AppLogLevel.Warning -> "WARN"
                AppLogLevel.Error -> "ERROR"
            },
            eventName = event.name,
            attributes = attributes,
            resourceAttributes = resourceAttributes,
        )
    }
}
