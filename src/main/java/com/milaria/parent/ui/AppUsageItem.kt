/*
 * Renders the per-app usage rows of the statistics list, one lazy-list item per package.
 * appUsageItems orders the packages by current usage and builds an AppUsageItem for each index.
 * Its invoke looks up the package's inventory entry and usage numbers, then lays out the icon, the
 * name, a summary line and the change badge. The index decides whether a row opens or closes the
 * segment group, so the list given as items and as pkgs must be the same one.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.UsageStats

private class AppUsageItem(
    private val items: List<String>,
    private val detail: DeviceDetail,
    private val stats: UsageStats,
    private val pkgs: List<String>,
    private val cs: ColorScheme,
    private val isWeek: Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) = scope.run {
        val pkg = items[index]
        // The first inventory entry with this package, or null; then the icon gets an empty string
        // and the title falls back to the raw package name.
        val info = detail.inventory.find { it.pkg == pkg }
        // A package used only in the previous period has no entry here and counts as 0 minutes.
        val currMinutes = stats.curr[pkg] ?: 0
        // appUsageItems passes the same list as items and pkgs, so with three apps index 0 opens
        // the segment group and index 2 closes it.
        val cardMod = Modifier
            .fillMaxWidth()
            .lkListSegment(
                index == 0,
                index == pkgs.lastIndex,
                cs.outline,
                cs.outlineVariant,
                cs.surface,
                14.dp,
                14.dp,
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
        Row(
            cardMod,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(
                iconB64 = info?.iconB64.orEmpty(),
                size = 32.dp,
                corner = 9.dp,
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    info?.label ?: pkg,
                    color = cs.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                val currAvg = stats.currAvg(pkg).fmtMin()
                val currDays = stats.currAppDays[pkg] ?: 0
                val currTotal = currMinutes.fmtMin()
                // Picks the previous-period label from isWeek; the previous total also falls back
                // to 0 for apps seen only now.
                val prevLabel = if (isWeek) "지난주" else "지난달"
                val prevTotal = (stats.prev[pkg] ?: 0).fmtMin()
                val line = "하루 평균 $currAvg (${currDays}일) · 총 $currTotal · $prevLabel $prevTotal"
                Text(
                    line,
                    color = MilaRiaExtended.sectionHeader,
                    fontSize = 11.5.sp,
                )
            }
            DeltaBadge(stats.deltaPercent(pkg))
        }
    }
}

/** The per-app rows of the usage statistics. */
internal fun LazyListScope.appUsageItems(detail: DeviceDetail, stats: UsageStats, cs: ColorScheme, isWeek: Boolean) {
    val pkgs = stats.byCurrentUsage()
    // Keys are "usage_" plus the package, and the packages come from the union of two key sets, so
    // no key repeats.
    items(pkgs.size, itemKey({ _, pkg -> "usage_$pkg" }, pkgs), itemContentType(pkgs)) { index ->
        AppUsageItem(pkgs, detail, stats, pkgs, cs, isWeek).invoke(this, index)
    }
}
