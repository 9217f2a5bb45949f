package com.zalvoza.translator.services.mt

/** 机器翻译服务协议。 */
interface MTServiceProtocol {
    /** 翻译请求中的文本。 */
    suspend fun translate(request: MTRequest): MTTranslation
}
