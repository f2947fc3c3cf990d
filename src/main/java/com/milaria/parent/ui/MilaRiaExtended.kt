/*
 * Supplies extra colors, such as success tones, section headers and idle usage, each chosen from
 * LkTheme.dark on every read. Since dark is Compose state, readers during composition follow theme
 * changes.
 */
package com.milaria.parent.ui

import androidx.compose.ui.graphics.Color

// 기본 색 체계에 없는 추가 색.
object MilaRiaExtended {
    val success: Color get() = if (LkTheme.dark) Color(0xFF79BFA0) else Color(0xFF2F7359)
    val successContainer: Color get() = if (LkTheme.dark) Color(0xFF1D382E) else Color(0xFFE6F1EC)
    val onSuccessContainer: Color get() = if (LkTheme.dark) Color(0xFFC3E3D1) else Color(0xFF2D5E48)
    val sectionHeader: Color get() = if (LkTheme.dark) Color(0xFFA89EA4) else Color(0xFF7A7076)
    val listHeaderBg: Color get() = if (LkTheme.dark) Color(0xFF231F24) else Color(0xFFF6F3F4)
    val usageIdle: Color get() = if (LkTheme.dark) Color(0xFF8B8187) else Color(0xFF9A9096)
}
