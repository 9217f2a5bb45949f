package com.zalvoza.translator.app

import java.util.Properties

/**
 * The app's configuration, read from the settings file app-config.properties that ships with the
 * app. A JVM system property of the same name replaces a value, so runs and tests can point every
 * URL at this machine without a code edit. Keys are not configuration: they come from the
 * AI-secrets vault.
 */
data class AppConfig(
    val umengAnalyticsConfiguration: UmengAnalyticsConfiguration,
    /** Scenario practice's remote built-in content (JSON); null leaves only the shipped seed. */
    val scenarioPracticeConfigUrl: String? = null,
    val remoteLegalPages: RemoteLegalPageCatalog,
    val remoteLogConfiguration: RemoteLogConfiguration,
    /** Where the vocabulary book's ECDICT entries are served; null leaves the dictionary unavailable. */
    val dictionaryBaseUrl: String? = null,
    val jieliOtaManifestUrl: String? = null,
    val softwareUpgradeConfigUrl: String? = null,
    val ttsEndpoint: String,
    val mtEndpoint: String,
    val languageDetectionEndpoint: String,
    /** LiteLLM's base: correction, scenario generation and content moderation. */
    val llmBaseUrl: String,
    /** The earphone the app scans for. */
    val jieliTargetUid: Int,
    val jieliTargetPid: Int,
) {
    companion object {
        const val resourceName = "app-config.properties"

        /**
         * Throws when the settings file is missing or a value is malformed; the bootstrap shows
         * that as the configuration error screen.
         */
        fun load(): AppConfig {
            val properties = Properties()
            val stream = AppConfig::class.java.classLoader?.getResourceAsStream(resourceName)
                ?: throw IllegalStateException("$resourceName not found")
            stream.use { properties.load(it.reader(Charsets.UTF_8)) }
            return from(properties)
        }

        internal fun from(properties: Properties): AppConfig {
            fun value(key: String): String? {
                val raw = System.getProperty(key) ?: properties.getProperty(key) ?: return null
                return Regex("""\$\{([^}]+)}""").replace(raw) { match ->
                    value(match.groupValues[1])
                        ?: throw IllegalArgumentException("$resourceName: ${match.value} is not set")
                }.trim()
            }
            fun optional(key: String): String? = value(key)?.takeIf { it.isNotEmpty() }
            return AppConfig(
                umengAnalyticsConfiguration = UmengAnalyticsConfiguration(
                    appKey = value("umeng.appKey").orEmpty(),
                    channel = value("umeng.channel").orEmpty(),
                ),
                scenarioPracticeConfigUrl = optional("scenarioPractice.configUrl"),
                remoteLegalPages = RemoteLegalPageCatalog(
                    userAgreementUrl = optional("legal.userAgreementUrl"),
                    privacyPolicyUrl = optional("legal.privacyPolicyUrl"),
                    aboutUsUrl = optional("legal.aboutUsUrl"),
                    contactUsUrl = optional("legal.contactUsUrl"),
                ),
                remoteLogConfiguration = RemoteLogConfiguration(
                    isEnabled = value("remoteLog.enabled").toBoolean(),
                    endpoint = optional("remoteLog.endpoint"),
                    headers = emptyMap(),
                    serviceName = optional("remoteLog.serviceName") ?: RemoteLogConfiguration.DefaultServiceName,
                    deploymentEnvironment = optional("remoteLog.deploymentEnvironment"),
                    resourceAttributes = emptyMap(),
                ),
                dictionaryBaseUrl = optional("dictionary.baseUrl"),
                jieliOtaManifestUrl = optional("ota.manifestUrl"),
                softwareUpgradeConfigUrl = optional("softwareUpgrade.configUrl"),
                ttsEndpoint = value("tts.endpoint").orEmpty(),
                mtEndpoint = value("mt.endpoint").orEmpty(),
                languageDetectionEndpoint = value("mt.languageDetectionEndpoint").orEmpty(),
                llmBaseUrl = value("llm.baseUrl").orEmpty(),
                jieliTargetUid = value("jieli.targetUid")?.toInt() ?: 0,
                jieliTargetPid = value("jieli.targetPid")?.toInt() ?: 0,
            )
        }
    }
}
