/*
 * Suspend function with no suspension point that just returns null.
 */
package com.zalvoza.translator.services.qiduoduo

suspend fun nullSuspendBlock(): Nothing? = null
