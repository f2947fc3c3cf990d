/*
 * Renders one lazy-list row by index, either as a section header or as an app rule row. Both kinds
 * share a bordered segment modifier whose top and bottom edges depend on the row's position. For
 * an app row, it combines the device detail with the observed state maps to work out group
 * membership, mode, base limit, granted minutes and minutes played. It then passes these values
 * and four remembered callbacks to AppRuleRow.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.InstalledAppInfo
import com.milaria.parent.data.effectiveGroup
import com.milaria.parent.data.TimeStatus

/**
 * Holds everything one row needs; the list calls invoke once per visible index.
 */
internal class AppRuleItem(
    val items: List<Piece>,
    val pieces: List<Piece>,
    val cs: ColorScheme,
    val d: DeviceDetail,
    val grantedByKey: HashMap<String, Int>,
    val vm: DeviceDetailViewModel,
    val bonus: State<Map<String, Int>>,
    val usage: State<Map<String, Int>>,
    val timeStatus: State<Map<String, TimeStatus>>,
    val pendingGrant: State<Map<String, Int>>,
    val grantWait: State<Map<String, DeviceDetailViewModel.GrantState>>,
    val grantInfo: State<Map<String, DeviceDetailViewModel.GrantInfo>>,
    val needUpdateFor: MutableState<Pair<String, String>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val piece = items[index]
        val rowMod = Modifier
            .fillMaxWidth()
            .lkListSegment(index == 0, index == pieces.lastIndex, cs.outline, cs.outlineVariant, cs.surface)
        val header = piece.header
        if (header != null) {
            Box(
                rowMod
                    .background(MilaRiaExtended.listHeaderBg)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    header,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = MilaRiaExtended.sectionHeader
                )
            }
        } else {
            // A piece without a header must carry an app, or this assertion throws.
            val app = piece.app!!
            val gid = d.rules[app.pkg].effectiveGroup
            val g = gid?.let { d.groups[it] }
            // Group members: every installed app whose effective group is this one.
            val members = if (gid != null) d.inventory.filter {
                d.rules[it.pkg].effectiveGroup == gid
            } else emptyList()
            // For a group, the bonus is the group's own grant plus the grants of its members.
            val onDevBonus = if (gid != null) {
                (bonus.value["group:$gid"] ?: 0) + members.sumOf { bonus.value[it.pkg] ?: 0 }
            } else {
                bonus.value[app.pkg] ?: 0
            }
            // Minutes played count all group members for a group, otherwise only this app.
            val onDevPlayed = if (gid != null) members.sumOf { usage.value[it.pkg] ?: 0 } else (usage.value[app.pkg] ?: 0)
            // The group's mode wins over the app's own rule, and "block" is the fallback.
            val mode = g?.mode ?: d.rules[app.pkg]?.mode ?: "block"
            // Only "limited" has a base limit, so "limited" with 60 daily minutes gives 60 and
            // "block" gives 0.
            val baseLimit = if (mode == "limited") (g?.dailyMinutes ?: d.rules[app.pkg]?.dailyMinutes ?: 0) else 0
            // Group-wide entries in the state maps are keyed "group:<gid>", and single apps are
            // keyed by package.
            val capKey = if (gid != null) "group:$gid" else app.pkg
            // A positive grant reported by the device takes precedence over the locally known one.
            val granted = ((timeStatus.value[capKey]?.granted?.takeIf { it > 0 }
                ?: grantedByKey[capKey] ?: onDevBonus) + (pendingGrant.value[capKey] ?: 0)).coerceAtLeast(0)
            // For example, a device grant of 0 falls through to grantedByKey and then to
            // onDevBonus. An onDevBonus of 15 plus a pending 10 gives 25, and a base of 60 then
            // makes the limit 85.
            val limit = baseLimit + granted
            // Each callback is rebuilt only when its listed keys change.
            val onFavorite = remember(vm, app, d) { favoriteAction(vm, app, d) }
            val onPin = remember(vm, app) { groupAction(vm, app) }
            val onGrant = remember(vm, app) { ruleAction(vm, app) }
            val onChange = remember(d, vm, capKey, g, app) { grantTimeAction(d, vm, capKey, g, app, needUpdateFor) }
            // Remaining time is null for "unlimited", otherwise floored at 0, so 85 minus 90
            // played gives 0.
            AppRuleRow(
                rowMod, app,
                d.rules[app.pkg], d.groups,
                usage.value[app.pkg] ?: 0,
                granted,
                if (mode == "unlimited") null else (limit - onDevPlayed).coerceAtLeast(0),
                limit,
                if (gid != null) onDevPlayed else null,
                d.favorites.contains(app.pkg),
                onFavorite,
                onPin,
                onGrant,
                onChange,
                grantWait.value[capKey],
                grantInfo.value[capKey]
            )
        }
    }
}
