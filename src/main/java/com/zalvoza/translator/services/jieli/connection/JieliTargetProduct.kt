/*
 * Pairs a uid and pid, the same two fields that JieliScanMessage carries.
 */
package com.zalvoza.translator.services.jieli.connection

data class JieliTargetProduct(
    val uid: Int,
    val pid: Int,
)
