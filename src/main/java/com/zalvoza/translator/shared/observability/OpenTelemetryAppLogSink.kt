/*
 * Sends app log events to an OTLP HTTP endpoint through the OpenTelemetry SDK. make builds the
 * exporter, batch processor, logger provider and SDK from a configuration, or returns null when
 * export cannot run. emit filters each event through the policy, maps it with
 * OpenTelemetryAppLogRecordMapper and passes it to the SDK logger, where the batch processor
 * queues it. Records leave the device when the processor exports a batch or when flush forces one
 * from a background thread. The sink keeps only the logger and provider; the SDK object built in
 * make is not kept.
 */
package com.zalvoza.translator.shared.observability

import com.zalvoza.translator.app.RemoteLogConfiguration
import io.opentelemetry.api.logs.Logger
import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.logs.SdkLoggerProvider
import io.opentelemetry.sdk.logs.export.BatchLogRecordProcessor
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class OpenTelemetryAppLogSink private constructor(
    private val logger: Logger,
    private val loggerProvider: SdkLoggerProvider,
    private val policy: RemoteLogPolicy,
    private val resource: RemoteLogResource,
    private val flushExecutor: Executor,
) : FlushableAppLogSink {
    override fun emit(event: AppLogEvent) {
        // Events the policy rejects are never mapped, so they cost no attribute building.
        if (!policy.shouldExport(event)) return
        val mapped = OpenTelemetryAppLogRecordMapper.map(event = event, resource = resource)
        logger.logRecordBuilder()
            .setBody(mapped.body)
            .setSeverity(mapped.otelSeverity)
            .setEventName(mapped.eventName)
            .setAllAttributes(mapped.otelAttributes)
            .emit()
    }

    override fun flush() {
        // flush returns at once; the forced flush and its wait run on the executor, so the caller
        // never blocks on the network.
        flushExecutor.execute {
            runCatching {
                // join waits at most two seconds for the flush result, and runCatching discards
                // any failure so it never reaches the flush thread.
                loggerProvider.forceFlush().join(2, TimeUnit.SECONDS)
            }
        }
    }

    companion object {
        /**
         * One single-thread executor is shared by every sink, so flushes run one after another.
         * The daemon flag keeps this thread from holding the JVM open at exit.
         */
        private val defaultFlushExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "otel-log-flush").apply {
                isDaemon = true
            }
        }

        fun make(
            configuration: RemoteLogConfiguration,
            policy: RemoteLogPolicy = RemoteLogPolicy(),
        ): OpenTelemetryAppLogSink? {
            // A missing endpoint or a disabled configuration both yield null, leaving the caller
            // without a remote sink.
            val endpoint = configuration.endpoint ?: return null
            if (!configuration.isEnabled) return null

            val exporter = OtlpHttpLogRecordExporter.builder()
                .setEndpoint(endpoint)
                .apply {
                    // Each configured header is sent with every export request.
                    configuration.headers.forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                .build()
            val processor = BatchLogRecordProcessor.builder(exporter).build()
            // This one resource feeds both the SDK resource below and the mapper's resource
            // attributes in emit.
            val resource = RemoteLogResource(
                serviceName = configuration.serviceName,
                deploymentEnvironment = configuration.deploymentEnvironment,
                attributes = configuration.resourceAttributes,
            )
            val loggerProvider = SdkLoggerProvider.builder()
                .setResource(resource.otelResource)
                .addLogRecordProcessor(processor)
                .build()
            val sdk = OpenTelemetrySdk.builder()
                .setLoggerProvider(loggerProvider)
                .build()
            // The name given here is the instrumentation scope attached to every emitted record.
            val logger = sdk.logsBridge.get("TranslatorApp.AppLogger")
            return OpenTelemetryAppLogSink(
                logger = logger,
                loggerProvider = loggerProvider,
                policy = policy,
                resource = resource,
                flushExecutor = defaultFlushExecutor,
            )
        }
    }
}
