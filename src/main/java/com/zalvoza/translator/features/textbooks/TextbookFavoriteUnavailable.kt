/*
 * Exception with a fixed message reporting that the favorites service is unavailable.
 */
package com.zalvoza.translator.features.textbooks

class TextbookFavoriteUnavailable : Exception("收藏服务不可用")
