package com.milaria.parent.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 어두운 모드 설정: "on", "off", 그 밖의 값은 기기 설정을 따른다.
object LkTheme {
    private const val PREFS = "milaria_theme"
    private const val DEFAULT = "on"           // 저장된 값이 없을 때 쓰는 모드
    var mode by mutableStateOf(DEFAULT); private set

    /**
     * Kept separate from mode: load and set never change it.
     */
    var dark by mutableStateOf(true)
        internal set

    fun load(context: Context) {
        // Falls back to "on" when nothing is saved; unknown strings are kept and follow the
        // device.
        mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", DEFAULT) ?: DEFAULT
    }
    fun set(context: Context, newMode: String) {
        mode = newMode
        // The state changes first; apply() writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", newMode).apply()
    }

    val modeLabel get() = when (mode) { "on" -> "켬"; "off" -> "끔"; else -> "기기 설정 따름" }
}
