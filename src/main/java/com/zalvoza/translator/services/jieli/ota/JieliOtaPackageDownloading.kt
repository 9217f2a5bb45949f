/*
 * Contract for downloading a package to a file while reporting progress from 0 to 1.
 */
package com.zalvoza.translator.services.jieli.ota

import java.io.File

interface JieliOtaPackageDownloading {
    suspend fun downloadPackage(url: String, onProgress: (Float) -> Unit): File
}
