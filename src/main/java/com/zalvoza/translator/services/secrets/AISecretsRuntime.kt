/*
 * Holds the one process-wide vault that placeholder resolution reads unlocked secrets from.
 */
package com.zalvoza.translator.services.secrets

object AISecretsRuntime {
    val vault = AISecretsVault()
}
