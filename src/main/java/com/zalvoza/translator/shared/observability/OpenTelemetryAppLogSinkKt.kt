/*
 * Extension properties that convert the plain resource and mapped record into OpenTelemetry SDK
 * types, for the sink's provider setup and record emission.
 */
@file:JvmName("OpenTelemetryAppLogSinkKt")

package com.zalvoza.translator.shared.observability

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.logs.Severity
import io.opentelemetry.sdk.resources.Resource

internal val RemoteLogResource.otelResource: Resource
    get() {
        val builder = Attributes.builder()
            .put("service.name", serviceName)
        deploymentEnvironment?.let { builder.put("deployment.environment", it) }
        // These puts come after service name and environment, so a matching key in the attributes
        // map overwrites them.
        attributes.forEach { (key, value) ->
            builder.put(key, value)
        }
        return Resource.create(builder.build())
    }

/**
 * Any label other than the four the mapper writes falls back to INFO.
 */
internal val MappedOpenTelemetryLogRecord.otelSeverity: Severity
    get() = when (severity) {
        "DEBUG" -> Severity.DEBUG
        "INFO" -> Severity.INFO
        "WARN" -> Severity.WARN
        "ERROR" -> Severity.ERROR
        else -> Severity.INFO
    }

internal val MappedOpenTelemetryLogRecord.otelAttributes: Attributes
    get() {
        val builder = Attributes.builder()
        // Every value is stored as a string attribute, whatever the value looks like.
        attributes.forEach { (key, value) ->
            builder.put(AttributeKey.stringKey(key), value)
        }
        return builder.build()
    }
