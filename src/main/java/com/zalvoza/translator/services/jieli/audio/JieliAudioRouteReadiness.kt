package com.zalvoza.translator.services.jieli.audio

/** 将蓝牙 MAC 转换为同一种形状，以便容忍大小写和常见的分隔符样式。 */
internal fun normalizedBluetoothRouteAddress(address: String): String =
    address.filter(Char::isLetterOrDigit).uppercase()
