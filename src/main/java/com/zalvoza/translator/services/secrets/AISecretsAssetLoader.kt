/*
 * Loads the encrypted secrets document from a bundled asset file by decoding its JSON text.
 */
package com.zalvoza.translator.services.secrets

import android.content.Context
import kotlinx.serialization.json.Json

class AISecretsAssetLoader(
    private val context: Context,
    private val assetName: String = "encrypted_ai_secrets.json",
    private val json: Json = Json,
) {
    /**
     * Each call reopens and reparses the asset, and use closes the stream even when decoding
     * throws.
     */
    fun load(): EncryptedAISecretsDocument =
        context.assets.open(assetName).use { stream ->
            json.decodeFromString(EncryptedAISecretsDocument.serializer(), stream.readBytes().decodeToString())
        }
}
