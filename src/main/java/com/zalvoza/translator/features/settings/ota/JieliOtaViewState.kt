/*
 * Holds what the OTA settings screen shows: a phase, software and optional hardware current/latest
 * version pairs, a progress fraction and status text. Companion factories build fresh states, and
 * fromAvailability maps availability results onto them. Instance methods return modified copies as
 * a check starts, software results arrive and an upgrade reports progress. Whether each upgrade
 * button appears is not stored but recomputed on every read by comparing latest against current
 * with JieliOtaSemanticVersion, so it always follows the version fields. Progress is clamped to
 * 0..1 wherever it is taken from input.
 */
package com.zalvoza.translator.features.settings.ota

import com.zalvoza.translator.services.jieli.ota.JieliOtaAvailability
import com.zalvoza.translator.services.jieli.ota.JieliOtaAvailabilityKind
import com.zalvoza.translator.services.jieli.ota.JieliOtaSemanticVersion
import com.zalvoza.translator.services.jieli.ota.JieliSoftwareUpgradeAvailability
import com.zalvoza.translator.services.jieli.ota.VersionComparison

data class JieliOtaViewState(
    val phase: JieliOtaViewPhase,
    val softwareCurrentVersion: String,
    val softwareLatestVersion: String,
    val hardwareCurrentVersion: String?,
    val hardwareLatestVersion: String?,
    val progress: Float,
    val statusText: String,
) {
    /**
     * Resets to Checking with zero progress; hardwareLatestVersion is set to the current hardware
     * version, so showsHardwareUpgradeButton reads false until a later state supplies a different
     * latest version.
     */
    fun checking(
        softwareCurrentVersion: String,
        softwareLatestVersion: String,
        hardwareCurrentVersion: String?,
    ): JieliOtaViewState {
        return copy(
            phase = JieliOtaViewPhase.Checking,
            softwareCurrentVersion = softwareCurrentVersion,
            softwareLatestVersion = softwareLatestVersion,
            hardwareCurrentVersion = hardwareCurrentVersion,
            hardwareLatestVersion = hardwareCurrentVersion,
            progress = 0f,
            statusText = "检查中",
        )
    }

    /**
     * Replaces only the software versions and possibly the phase; hardware fields, progress and
     * status text carry over unchanged.
     */
    fun withSoftwareAvailability(
        availability: JieliSoftwareUpgradeAvailability,
    ): JieliOtaViewState {
        return copy(
            phase = when {
                // A running upgrade or check keeps its phase, so an availability result arriving
                // meanwhile does not switch the screen away from it.
                phase == JieliOtaViewPhase.InProgress -> phase
                phase == JieliOtaViewPhase.Checking -> phase
                // showsHardwareUpgradeButton is read from the state before the copy, so with no
                // software update but a hardware latest that compares Newer than current, the
                // phase still becomes UpdateAvailable.
                !availability.isUpdateAvailable && !showsHardwareUpgradeButton -> JieliOtaViewPhase.UpToDate
                else -> JieliOtaViewPhase.UpdateAvailable
            },
            softwareCurrentVersion = availability.currentVersion,
            softwareLatestVersion = availability.latestVersion,
        )
    }

    /**
     * Versions stay as they are; progress is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    fun inProgress(
        progress: Float,
        statusText: String,
    ): JieliOtaViewState {
        return copy(
            phase = JieliOtaViewPhase.InProgress,
            progress = progress.coerceIn(0f, 1f),
            statusText = statusText,
        )
    }

    /**
     * True only when latest compares Newer than current; equal or older versions hide the button.
     */
    val showsSoftwareUpgradeButton: Boolean
        get() {
            return JieliOtaSemanticVersion.compare(
                lhs = softwareLatestVersion,
                rhs = softwareCurrentVersion,
            ) == VersionComparison.Newer
        }

    val showsHardwareUpgradeButton: Boolean
        get() {
            // If either hardware version is missing, there is no hardware button.
            val current = hardwareCurrentVersion ?: return false
            val latest = hardwareLatestVersion ?: return false
            return JieliOtaSemanticVersion.compare(
                lhs = latest,
                rhs = current,
            ) == VersionComparison.Newer
        }

    companion object {
        fun upToDate(
            softwareCurrentVersion: String,
            softwareLatestVersion: String,
            hardwareCurrentVersion: String?,
            hardwareLatestVersion: String?,
        ): JieliOtaViewState {
            return JieliOtaViewState(
                phase = JieliOtaViewPhase.UpToDate,
                softwareCurrentVersion = softwareCurrentVersion,
                softwareLatestVersion = softwareLatestVersion,
                hardwareCurrentVersion = hardwareCurrentVersion,
                hardwareLatestVersion = hardwareLatestVersion,
                progress = 0f,
                statusText = "",
            )
        }

        fun updateAvailable(
            softwareCurrentVersion: String,
            softwareLatestVersion: String,
            hardwareCurrentVersion: String?,
            hardwareLatestVersion: String?,
        ): JieliOtaViewState {
            return JieliOtaViewState(
                phase = JieliOtaViewPhase.UpdateAvailable,
                softwareCurrentVersion = softwareCurrentVersion,
                softwareLatestVersion = softwareLatestVersion,
                hardwareCurrentVersion = hardwareCurrentVersion,
                hardwareLatestVersion = hardwareLatestVersion,
                progress = 0f,
                statusText = "",
            )
        }

        /**
         * Builds a complete InProgress state with the same progress clamping as the instance
         * method.
         */
        fun inProgress(
            softwareCurrentVersion: String,
            softwareLatestVersion: String,
            hardwareCurrentVersion: String?,
            hardwareLatestVersion: String?,
            progress: Float,
            statusText: String,
        ): JieliOtaViewState {
            return JieliOtaViewState(
                phase = JieliOtaViewPhase.InProgress,
                softwareCurrentVersion = softwareCurrentVersion,
                softwareLatestVersion = softwareLatestVersion,
                hardwareCurrentVersion = hardwareCurrentVersion,
                hardwareLatestVersion = hardwareLatestVersion,
                progress = progress.coerceIn(0f, 1f),
                statusText = statusText,
            )
        }

        /**
         * Combines a hardware availability result with a software result; any kind other than
         * UpdateAvailable produces an UpToDate state.
         */
        fun fromAvailability(
            availability: JieliOtaAvailability,
            softwareAvailability: JieliSoftwareUpgradeAvailability,
        ): JieliOtaViewState {
            return when (availability.kind) {
                JieliOtaAvailabilityKind.UpdateAvailable -> {
                    updateAvailable(
                        softwareCurrentVersion = softwareAvailability.currentVersion,
                        softwareLatestVersion = softwareAvailability.latestVersion,
                        hardwareCurrentVersion = availability.currentVersion,
                        hardwareLatestVersion = availability.latestVersion,
                    )
                }

                else -> {
                    // When no latest hardware version is known, the current one is used instead,
                    // so the hardware button stays hidden.
                    upToDate(
                        softwareCurrentVersion = softwareAvailability.currentVersion,
                        softwareLatestVersion = softwareAvailability.latestVersion,
                        hardwareCurrentVersion = availability.currentVersion,
                        hardwareLatestVersion = availability.latestVersion ?: availability.currentVersion,
                    )
                }
            }
        }
    }
}
