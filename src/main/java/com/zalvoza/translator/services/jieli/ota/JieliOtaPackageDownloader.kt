/*
 * Downloads an update package on the IO dispatcher and writes it into the cache directory, named
 * after the URL's last path segment. Progress is reported only as 0 at the start and 1 after the
 * write.
 */
package com.zalvoza.translator.services.jieli.ota

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JieliOtaPackageDownloader(
    private val dataLoader: JieliOtaDataLoading = OkHttpJieliOtaDataLoader(),
    private val cacheDirectory: File
) : JieliOtaPackageDownloading {
    override suspend fun downloadPackage(
        url: String,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        onProgress(0f)
        // For a/b/pkg.bin?x=1 this gives pkg.bin. A URL ending in '/' gives a blank name and
        // throws before anything is loaded.
        val fileName = url.substringAfterLast('/').substringBefore('?').takeIf { it.isNotBlank() }
            ?: throw JieliOtaServiceError.MissingPackageFileName
        val bytes = dataLoader.loadData(url)
        if (bytes.isEmpty()) throw JieliOtaServiceError.EmptyPackage
        cacheDirectory.mkdirs()
        val target = File(cacheDirectory, fileName)
        // Overwrites any file of that name already in the cache.
        target.writeBytes(bytes)
        onProgress(1f)
        target
    }
}
