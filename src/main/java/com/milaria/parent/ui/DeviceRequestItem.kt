/*
 * Renders one row of the unblock-request list as an object that lazy-list item content can invoke
 * with a scope and an index. It reads the request at that index, looks up its icon in the device
 * inventory by package name, and shows the request text and the elapsed time. Tapping the row
 * writes the request's sessionId into the shared expandedRequestId state it was given. The index
 * must be valid for items, since items[index] throws otherwise.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.UnblockRequest

/** "요청" 목록의 각 줄 — 앱 아이콘, 요청 문구, 경과 시간을 보여 준다.
 *  누르면 해당 요청이 펼쳐진 요청으로 지정된다. 아이콘은 기기 인벤토리에서
 *  같은 패키지를 찾아 쓰고, 없으면 빈 값으로 그린다. */
class DeviceRequestItem(
  private val items: List<UnblockRequest>,
  private val cs: ColorScheme,
  private val expandedRequestId: MutableState<String?>,
  private val detail: DeviceDetail,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        // Keying remember on r keeps the same click lambda across recompositions while the request
        // is unchanged, so clickable is not handed a new onClick each time; a different r builds a
        // new lambda.
        val onClick = remember(r) { { expandedRequestId.value = r.sessionId } }
        Row(
            Modifier
                .fillMaxWidth()
                .lkCard(cs.outline, cs.surface, 14.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // This is a linear search, and with duplicate packages the first inventory entry wins.
            // If there is no match, or iconB64 is null, AppIcon receives an empty string.
            val icon = detail.inventory.firstOrNull { it.pkg == r.pkg }?.iconB64.orEmpty()
            AppIcon(icon, 32.dp, 9.dp)
            // weight(1f) gives the text column whatever width the icon and arrow leave, so a long
            // label is cut short by the ellipsis instead of pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "아이가 ‘${r.label}’ 사용을 요청했어요",
                    color = cs.onSurface,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    fmtAgo(r.at),
                    color = MilaRiaExtended.sectionHeader,
                    fontSize = 11.5.sp,
                )
            }
            Text(
                "›",
                color = MilaRiaExtended.usageIdle,
                fontSize = 18.sp,
            )
        }
    }
}
