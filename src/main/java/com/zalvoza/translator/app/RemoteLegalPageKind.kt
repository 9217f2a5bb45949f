/*
 * Legal page kinds, each carrying the title copied into its RemoteLegalPage.
 */
package com.zalvoza.translator.app

enum class RemoteLegalPageKind(val title: String) {
    UserAgreement("用户协议"),
    PrivacyPolicy("隐私条款"),
    AboutUs("关于我们"),
    ContactUs("联系客服"),
}
