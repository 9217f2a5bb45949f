/*
 * Suspending contract that turns a detail request into a TextbookDetail.
 */
package com.zalvoza.translator.features.textbooks

interface TextbookDetailService {
    suspend fun fetchDetail(request: TextbookDetailRequest): TextbookDetail
}
