/*
 * Produces the brand, model, market name and OS or ROM label reported with analytics. Construction
 * stores a snapshot built from build fields alone. It then launches a job in the given scope that
 * rebuilds the snapshot with system properties from the reader and replaces it. Until that job
 * finishes, current() returns the plain snapshot. Property reads treat blank values as absent, and
 * each vendor branch strips its own version prefixes through formatRom.
 */
package com.zalvoza.translator.shared.observability

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AndroidAppAnalyticsPhoneInfoProvider(
    private val buildInfo: AndroidBuildInfo = AndroidBuildInfo.current(),
    private val systemPropertyReader: AndroidSystemPropertyReader = GetpropAndroidSystemPropertyReader,
    enrichmentScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : AppAnalyticsPhoneInfoProvider {

    /**
     * This is initialised before the init block launches enrichment, so current() always has a
     * value even if enrichment never finishes. AtomicReference makes the background replacement
     * visible to other threads.
     */
    private val phoneInfo = AtomicReference(buildPhoneInfo(includeSystemProperties = false))

    init {
        enrichmentScope.launch {
            phoneInfo.set(buildPhoneInfo(includeSystemProperties = true))
        }
    }

    override fun current(): AppAnalyticsPhoneInfo = phoneInfo.get()

    private fun buildPhoneInfo(includeSystemProperties: Boolean): AppAnalyticsPhoneInfo {
        val os = buildString {
            append("Android")
            when {
                // Prefers the release string and falls back to the API level, giving for example
                // "Android 14" or "Android API 34". With neither, the result is just "Android".
                buildInfo.androidVersion.trim().isNotEmpty() -> append(" ${buildInfo.androidVersion.trim()}")
                buildInfo.sdkInt > 0 -> append(" API ${buildInfo.sdkInt}")
            }
        }
        val rom = if (includeSystemProperties) detectVendorRom() else null
        val deviceModel = buildInfo.model.trim().ifEmpty { "Unknown" }
        // Market name and ROM are only read on the enriched pass. Without a market name the model
        // is reused, and a ROM label wraps the OS, as in "HyperOS 1.0 (Android 14)".
        return AppAnalyticsPhoneInfo(
            normalizedBrand(),
            deviceModel,
            if (includeSystemProperties) detectMarketName() ?: deviceModel else deviceModel,
            if (rom == null) os else "$rom ($os)",
        )
    }

    private fun detectMarketName(): String? {
        val keys = listOf(
            "ro.product.marketname",
            "ro.config.marketing_name",
            "ro.product.vendor.marketname",
            "ro.product.odm.marketname",
            "ro.product.system.marketname",
            "ro.product.product.marketname",
        )
        // Returns the first non-blank value that is not "unknown" in any case, so the order of the
        // keys sets priority.
        return keys.firstNotNullOfOrNull { key ->
            property(key)?.takeUnless { it.equals("unknown", ignoreCase = true) }
        }
    }

    private fun normalizedBrand(): String {
        // A blank brand falls back to the manufacturer. Known names get fixed capitalisation, and
        // any other name passes through trimmed.
        val rawBrand = buildInfo.brand.trim().ifEmpty { buildInfo.manufacturer.trim() }
        return when (rawBrand.lowercase()) {
            "huawei" -> "HUAWEI"
            "honor" -> "HONOR"
            "xiaomi" -> "Xiaomi"
            "redmi" -> "Redmi"
            "oppo" -> "OPPO"
            "vivo" -> "vivo"
            "iqoo" -> "iQOO"
            "samsung" -> "Samsung"
            "oneplus" -> "OnePlus"
            "realme" -> "realme"
            "" -> "Unknown"
            else -> rawBrand
        }
    }

    private fun detectVendorRom(): String? {
        // The first substring match wins, so a device whose manufacturer contains "huawei" takes
        // the Huawei branch even if its brand contains "honor".
        val identity = "${buildInfo.manufacturer} ${buildInfo.brand}".lowercase()
        return when {
            "xiaomi" in identity || "redmi" in identity -> detectXiaomiRom()
            "vivo" in identity || "iqoo" in identity -> detectVivoRom()
            "oppo" in identity -> property("ro.build.version.opporom")
                ?.let { formatRom("ColorOS", it, "ColorOS", "V") }
            "realme" in identity -> property("ro.build.version.realmeui")
                ?.let { formatRom("realme UI", it, "realme UI", "V") }
            "oneplus" in identity -> property("ro.rom.version")
                ?.let { formatRom("OxygenOS", it, "OxygenOS", "Oxygen OS", "V") }
            "huawei" in identity -> detectHuaweiRom()
            "honor" in identity -> property("ro.build.version.magic")
                ?.let { formatRom("MagicOS", it, "MagicOS", "Magic UI", "V") }
            "samsung" in identity -> property("ro.build.version.oneui")
                ?.let { formatRom("One UI", decodeOneUiVersion(it), "One UI", "V") }
            else -> null
        }
    }

    /**
     * Tries the HyperOS name property first, then an incremental version starting with "OS", then
     * the MIUI version name.
     */
    private fun detectXiaomiRom(): String? {
        property("ro.mi.os.version.name")?.let { value ->
            return formatRom("HyperOS", value, "HyperOS", "OS", "V")
        }
        if (buildInfo.incrementalVersion.startsWith("OS", ignoreCase = true)) {
            return formatRom("HyperOS", buildInfo.incrementalVersion, "OS", "V")
        }
        return property("ro.miui.ui.version.name")
            ?.let { formatRom("MIUI", it, "MIUI", "V") }
    }

    private fun detectVivoRom(): String? {
        // Without an OS name nothing is reported. The name doubles as the prefix stripped from the
        // version.
        val name = property("ro.vivo.os.name") ?: return null
        val version = property("ro.vivo.os.version")
        return if (version == null) name else formatRom(name, version, name, "V")
    }

    private fun detectHuaweiRom(): String? {
        // The HarmonyOS platform version takes precedence over the EMUI property.
        property("hw_sc.build.platform.version")?.let { value ->
            return formatRom("HarmonyOS", value, "HarmonyOS", "V")
        }
        return property("ro.build.version.emui")
            ?.let { formatRom("EMUI", it, "EmotionUI", "EMUI", "V") }
    }

    private fun property(name: String): String? =
        systemPropertyReader.read(name)?.trim()?.takeIf { it.isNotEmpty() }

    private fun formatRom(name: String, rawVersion: String, vararg prefixes: String): String {
        var version = rawVersion.trim()
        // Each prefix is stripped at most once, in order, with separators trimmed after it. For
        // example, "MIUI V14.0" loses "MIUI" and then "V", giving "MIUI 14.0". If nothing remains,
        // only the name is returned.
        for (prefix in prefixes) {
            if (version.startsWith(prefix, ignoreCase = true)) {
                version = version.substring(prefix.length).trimStart(' ', '-', '_')
            }
        }
        return if (version.isEmpty()) name else "$name $version"
    }

    private fun decodeOneUiVersion(rawValue: String): String {
        // Non-numeric input is returned unchanged. A number is split into two-digit minor and
        // patch parts, so 50101 gives "5.1.1" and 60000 gives "6.0".
        val value = rawValue.trim().toIntOrNull() ?: return rawValue
        val major = value / 10_000
        val minor = value / 100 % 100
        val patch = value % 100
        return if (patch == 0) "$major.$minor" else "$major.$minor.$patch"
    }
}
