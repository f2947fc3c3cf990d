package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 기기 상세 - 문제풀이 섹션 헤더 item. */
fun deviceDetailProblemItem(isWeek: Boolean): @Composable LazyItemScope.() -> Unit = {
    SectionHeader(
        title = "문제풀이",
        period = if (isWeek) "이번 주" else "이번 달",
    )
}
