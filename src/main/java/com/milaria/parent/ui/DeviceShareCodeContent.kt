/*
 * Fills a dialog's column with a one-time share code: a title, instructions, the code itself, a
 * validity line and a confirm button. The composable holds no state, and the button only calls
 * vm.dismissShareCode(). As a ColumnScope extension it must be called inside a Column, which also
 * provides the align used to center the validity line.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.ShareCode

@Composable
fun ColumnScope.DeviceShareCodeContent(
    code: ShareCode,
    until: String,
    cs: ColorScheme,
    vm: DeviceDetailViewModel,
) {
    LkDialogTitle("공유 코드")
    LkDialogDesc(
        "다른 부모의 러브키즈 앱 → 기기 목록 → ‘공유받기’에 이 코드를 넣어주세요.",
    )
    Spacer(Modifier.height(18.dp))
    CodeBox(code.code)
    Spacer(Modifier.height(12.dp))
    // until is inserted verbatim before the suffix, so the caller must pass text that is already
    // formatted for display.
    Text(
        "${until}까지 유효 · 한 번만 쓸 수 있어요",
        modifier = Modifier.align(Alignment.CenterHorizontally),
        color = cs.tertiary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(20.dp))
    LkFillButton("확인", { vm.dismissShareCode() }, Modifier.fillMaxWidth())
}
