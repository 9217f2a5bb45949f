package com.zalvoza.translator.shared

import androidx.compose.ui.graphics.Color

/**
 * 统一色值中心：所有颜色都通过 AppColors 引用
 */
object AppColors {
    /** 品牌主色 */
    val brandPrimary = Color(0xFFFFDB27)

    /** 品牌强调色：需要更强视觉权重时使用 */
    val brandPrimaryEmphasis = Color(0xFFCAA008)

    /** 主文本色 */
    val textPrimary = Color(0xFF252722)

    /** 品牌元素上的文字：用于品牌色底色上的文字 */
    val textOnBrand = textPrimary

    /** 品牌底上的反色文字：用于必须使用纯白前景的场景 */
    val textOnBrandInverse = Color.White

    /** 品牌装饰色（与 brandPrimary 一致） */
    val textDecorationMarker = brandPrimary

    /** 主背景 */
    val surfacePrimary = Color.White

    /** 次级背景 */
    val surfaceSecondary = Color(0xFFF7F7F7)

    /** 弱级强调背景 */
    val surfaceAccentSubtle = Color(0xFFF7F7F7)

    /** 品牌极轻背景 */
    val surfaceBrandSubtle = Color(0xFFFFDA21).copy(alpha = 0.1f)

    /** 警示背景 */
    val surfaceWarningSubtle = Color(0xFFFFFBE9)

    /** 骨架屏基础色：loading 占位块 */
    val skeletonBackground = Color(0xFFFFF5C8)

    /** 底部弹层背景 */
    val sheetBackground = Color(0xFFF7F7F7)

    /** 文字选择高亮 */
    val selectionBackground = textDecorationMarker.copy(alpha = 0.2f)

    /** Toast 深色胶囊背景 */
    val toastBackground = Color.Black.copy(alpha = 0.8f)

    /** Toast 前景文字 */
    val toastForeground = Color.White

    /** 辅助灰：图标、次要元素 */
    val iconSecondary = Color(0xFF9C9C9C)

    // 语义状态色

    /** 状态：连接成功 */
    val statusConnected = Color(0xFF70CA08)

    /** 状态：连接失败 */
    val statusDisconnected = Color(0xFFB3B3B2)

    /** 电池：正常 */
    val batteryNormal = Color(0xFF70CA08)

    /** 电池：低电量 */
    val batteryLow = Color(0xFFFF7B07)

    /** 电池：极低 */
    val batteryCritical = Color(0xFFFF0000)

    /** 主文本色（纯黑） */
    val textPrimaryElevated = Color.Black

    // 文本色：基于 textOnBrand 的不同透明度

    /** 二级文本 */
    val textSecondary = textOnBrand.copy(alpha = 0.6f)

    /** 三级文本 */
    val textTertiary = textOnBrand.copy(alpha = 0.35f)

    /** 四级文本 */
    val textQuaternary = textOnBrand.copy(alpha = 0.8f)

    /** Sheet / 模态背景的暗化层 */
    val scrim = Color.Black.copy(alpha = 0.75f)

}
