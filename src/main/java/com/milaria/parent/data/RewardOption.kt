package com.milaria.parent.data

/** 보상(예외 지급) 대상 후보 — 앱 한 개 또는 규칙그룹 한 개.
 *  규칙그룹에 속하지 않은 앱은 규칙 모드와 무관하게('unlimited'여도) 후보에 포함한다. */
data class RewardOption(
    val key: String,     // 보상에 박히는 대상 — 일반 앱은 패키지명, 규칙그룹은 "group:"+groupId
    val label: String,   // 보여줄 이름
    val desc: String,    // 한 줄 설명 — 오늘 사용량(+남은 시간) 포함
    val isGroup: Boolean,
) {
    companion object {
        const val GROUP_PREFIX = "group:"

        private fun limitText(mode: String?, daily: Int?, monthly: Int?, usedToday: Int): String = when {
            mode == "unlimited" -> "무제한"
            mode == "block" -> "시간 없음 · 숙제로 받은 시간만 사용 가능 · 오늘 ${usedToday}분 사용"
            else -> {
                val parts = mutableListOf<String>()
                if (daily != null) parts.add("하루 ${daily}분")
                if (monthly != null) parts.add("월 ${monthly}분")
                // The remainder clamps at zero: daily 60 and used 75 give 0. Monthly limits only
                // appear as text.
                if (daily != null) parts.add("오늘 남은 ${(daily - usedToday).coerceAtLeast(0)}분")
                else parts.add("오늘 ${usedToday}분 사용")
                parts.joinToString(" · ")
            }
        }

        /** 규칙그룹(항상 먼저, 이름순) → 그룹에 속하지 않은 일반 앱 순서로 후보 목록을 만든다. */
        fun build(
            inventory: List<InstalledAppInfo>,
            rules: Map<String, AppRuleInfo>,
            groups: Map<String, GroupInfo>,
            usage: Map<String, Int>,
        ): List<RewardOption> {
            val out = mutableListOf<RewardOption>()
            // Groups come first, sorted by name, and apps keep inventory order.
            for (g in groups.values.sortedBy { it.name }) {
                val member = rules.filterValues { (it.effectiveGroup == g.id) }
                // Group usage is the sum over member packages, and missing usage counts as 0.
                val used = member.keys.sumOf { usage[it] ?: 0 }
                out.add(
                    RewardOption(
                        key = GROUP_PREFIX + g.id,
                        label = g.name,
                        desc = "그룹 · " + limitText(g.mode, g.dailyMinutes, g.monthlyMinutes, used),
                        isGroup = true,
                    )
                )
            }
            // Only apps whose effective group is null are listed singly. Grouped apps are covered
            // by their group's option.
            for (app in inventory.filter { rules[it.pkg].effectiveGroup == null }) {
                val r = rules[app.pkg]
                out.add(
                    RewardOption(
                        key = app.pkg,
                        label = app.label,
                        desc = limitText(r?.mode ?: "block", r?.dailyMinutes, r?.monthlyMinutes, usage[app.pkg] ?: 0),
                        isGroup = false,
                    )
                )
            }
            return out
        }
    }
}
