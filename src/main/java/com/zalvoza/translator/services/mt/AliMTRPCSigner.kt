/*
 * Signs RPC-style requests: parameters are sorted and percent-encoded into a canonical query,
 * joined to the uppercased HTTP method and an encoded slash, then HMAC-SHA1 signed with the secret
 * plus an ampersand and Base64-encoded. timestamp formats request times at whole-second precision.
 */
package com.zalvoza.translator.services.mt

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

object AliMTRPCSigner {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun signature(
        httpMethod: String,
        parameters: Map<String, String>,
        accessKeySecret: String,
    ): String {
        // Excluding Signature lets an already-signed map re-sign to the same value.
        val signedParameters = parameters.filterKeys { it != "Signature" }
        val canonicalQuery = canonicalQuery(signedParameters)
        // Encoding the query again turns its & and = separators into %26 and %3D.
        val stringToSign = httpMethod.uppercase(Locale.ROOT) + "&%2F&" + percentEncode(canonicalQuery)
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec("$accessKeySecret&".toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.toByteArray(Charsets.UTF_8)))
    }

    fun canonicalQuery(parameters: Map<String, String>): String {
        // Keys sort by plain string order, so uppercase keys come before lowercase ones.
        return parameters.keys.sorted().joinToString("&") { key ->
            "${percentEncode(key)}=${percentEncode(parameters.getValue(key))}"
        }
    }

    fun percentEncode(value: String): String {
        val output = StringBuilder()
        // Encoding UTF-8 bytes turns é into %C3%A9 and a space into %20, never +.
        value.toByteArray(Charsets.UTF_8).forEach { byteValue ->
            val codePoint = byteValue.toInt() and 0xFF
            if (
                codePoint in 'A'.code..'Z'.code ||
                codePoint in 'a'.code..'z'.code ||
                codePoint in '0'.code..'9'.code ||
                codePoint == '-'.code ||
                codePoint == '.'.code ||
                codePoint == '_'.code ||
                codePoint == '~'.code
            ) {
                output.append(codePoint.toChar())
            } else {
                output.append('%')
                output.append(HEX[codePoint ushr 4])
                output.append(HEX[codePoint and 0xF])
            }
        }
        return output.toString()
    }

    fun timestamp(instant: Instant): String {
        // Truncation drops fractional seconds, so the output ends in whole seconds and Z.
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))
    }

    private const val HEX = "0123456789ABCDEF"
}
