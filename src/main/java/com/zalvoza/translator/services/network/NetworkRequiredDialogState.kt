/*
 * Dialog text built from featureName. The message embeds the feature name, while the title and the
 * confirm label are fixed.
 */
package com.zalvoza.translator.services.network

data class NetworkRequiredDialogState(
    val featureName: String,
) {
    val title: String = "网络连接存在异常"
    val message: String = "${featureName}需要联网才能使用，请检查网络连接后重试"
    val confirmTitle: String = "知道了"
}
