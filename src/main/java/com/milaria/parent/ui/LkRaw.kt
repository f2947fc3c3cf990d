/*
 * Holds named colors that are recomputed from LkTheme.dark on each read. Because dark is Compose
 * state, composables that read these colors update when the theme switches.
 */
package com.milaria.parent.ui

import androidx.compose.ui.graphics.Color

// 어두운 모드 여부에 따라 바뀌는 개별 색.
object LkRaw {
    /**
     * Each color pairs one dark value with one light value.
     */
    val codeDash: Color get() = if (LkTheme.dark) Color(0xFF8E6E7A) else Color(0xFFB5939F)
    val requestOutline: Color get() = if (LkTheme.dark) Color(0xFF5A3F4A) else Color(0xFFE6D3DA)
    val requestMeta: Color get() = if (LkTheme.dark) Color(0xFFC3A3AE) else Color(0xFF7A5B66)
    val limitOutline: Color get() = if (LkTheme.dark) Color(0xFF6B5430) else Color(0xFFDCC39C)
    val amberText: Color get() = if (LkTheme.dark) Color(0xFFF1D9AC) else Color(0xFF6B4E1C)
    val resetOutline: Color get() = if (LkTheme.dark) Color(0xFF5C3634) else Color(0xFFE8CFCD)
}
