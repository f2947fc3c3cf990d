package com.milaria.parent.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.milaria.parent.R

private val Light = lightColorScheme(
    primary = Color(0xFFA0486A), onPrimary = Color.White, primaryContainer = Color(0xFFFFD9E3),
    onPrimaryContainer = Color(0xFF3E0021), secondary = Color(0xFF75565F), tertiary = Color(0xFF8A5A1E),
    background = Color(0xFFFFF8F8), onBackground = Color(0xFF221A1D), surface = Color.White,
    onSurface = Color(0xFF221A1D), surfaceVariant = Color(0xFFF4E6EA), onSurfaceVariant = Color(0xFF54444A),
    outline = Color(0xFFE3D0D6), outlineVariant = Color(0xFFF0E4E8), error = Color(0xFFB3261E),
    errorContainer = Color(0xFFFCE3E1), onError = Color.White,
)
private val Dark = darkColorScheme(
    primary = Color(0xFFFFB1C8), onPrimary = Color(0xFF5E1134), primaryContainer = Color(0xFF7C2F4E),
    onPrimaryContainer = Color(0xFFFFD9E3), secondary = Color(0xFFE2BDC6), tertiary = Color(0xFFF1C18A),
    background = Color(0xFF17121A), onBackground = Color(0xFFEEDFE3), surface = Color(0xFF1F191F),
    onSurface = Color(0xFFEEDFE3), surfaceVariant = Color(0xFF2E262C), onSurfaceVariant = Color(0xFFD6C2C8),
    outline = Color(0xFF4A3D44), outlineVariant = Color(0xFF362D33), error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF5C1A16), onError = Color(0xFF690005),
)

private val AppFont = FontFamily(Font(R.font.pretendard_variable))
private val AppTypography = Typography().let {
    it.copy(bodyLarge = it.bodyLarge.copy(fontFamily = AppFont), labelLarge = it.labelLarge.copy(fontFamily = AppFont))
}

/** 앱의 테마: LkTheme.mode 가 "on" 이면 어둡게, "off" 면 밝게, 그 밖에는 기기 설정을 따른다. */
@Composable
fun MilaRiaTheme(content: @Composable () -> Unit) {
    val dark = when (LkTheme.mode) { "on" -> true; "off" -> false; else -> isSystemInDarkTheme() }
    if (LkTheme.dark != dark) LkTheme.dark = dark
    MaterialTheme(colorScheme = if (dark) Dark else Light, typography = AppTypography, content = content)
}
