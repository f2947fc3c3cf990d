/*
 * Renders the settings part of one child device's detail screen as a stack of cards inside a lazy
 * list item. DeviceDetailItemContent reads a DeviceDetail snapshot and acts in two ways: it sets
 * caller-owned MutableState flags to true to ask for a dialog, or it calls DeviceDetailViewModel
 * methods that change the device's rules. Gated feature buttons first check detail.outdated
 * against an AppVersions minimum. When the child app is too old, they write the feature label and
 * version into needUpdateFor and do not act. On iOS only the unlock-password card, the
 * rest-schedule card and a note appear. The only local state is the pair of text fields in the
 * continuous-use card.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.AppVersions
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.dnsLabel

/**
 * Holds everything Content needs, passed in by the caller. Every MutableState here is owned
 * outside this class. Content only ever sets the Boolean flags to true, and it only ever writes a
 * (feature label, minimum version) pair into needUpdateFor. Nothing here resets them to false or
 * null, so the code that shows the dialogs has to do that. detail is read on every recomposition,
 * so a new DeviceDetail from the caller updates every card.
 */
class DeviceDetailItemContent(
    private val scheme: ColorScheme,
    private val detail: DeviceDetail,
    private val showPassword: MutableState<Boolean>,
    private val showReissue: MutableState<Boolean>,
    private val showShare: MutableState<Boolean>,
    private val needUpdateFor: MutableState<Pair<String, String>?>,
    private val addSchedule: MutableState<Boolean>,
    private val model: DeviceDetailViewModel,
    private val editDns: MutableState<Boolean>,
    private val addSite: MutableState<Boolean>,
    private val showReset: MutableState<Boolean>
) {
    /**
     * Declared as a LazyItemScope extension so it can be emitted as a single item of a LazyColumn.
     * It reads no scope members itself. Everything is built from detail on each recomposition,
     * except maxMin and breakMin, which are remembered.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Outer column. The 14dp spacing separates the cards, and also the loose note text and
        // reset button in the Android branch.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // ===== 해제 비밀번호 카드 =====
            Column(
                modifier = lkCard(
                    Modifier.fillMaxWidth(),
                    scheme.outline,
                    scheme.surface,
                    14.dp
                ).padding(14.dp)
            ) {
                // Header row. The title takes the remaining width through weight(1f), which keeps
                // the badge pushed to the right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // iOS and Android get different titles because the password is used
                    // differently. The explanation text below states each platform's use.
                    Text(
                        if (detail.isIos) "해제 비밀번호" else "아이모드 해제 비밀번호",
                        Modifier.weight(1f),
                        color = scheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The badge reflects only hasUnlockPassword. It cannot show what the password
                    // is, because detail carries just the flag.
                    if (detail.hasUnlockPassword) StatusBadge(
                        "설정됨",
                        MilaRiaExtended.successContainer,
                        MilaRiaExtended.success
                    ) else StatusBadge("설정 안 됨", scheme.surfaceVariant, scheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(5.dp))
                // The helper text depends only on isIos. On Android it says a child who enters the
                // password gets five minutes of temporary access. On iOS it says the password is
                // needed to change the always-allowed and blocked app choices later.
                Text(
                    if (detail.isIos) "아이폰에서 ‘항상 허용·막을 앱’을 바꿀 때 넣어요. 꼭 정해 두세요 — 없으면 처음 고른 뒤로 바꿀 수 없어요."
                    else "아이가 넣으면 5분간 임시로 열려요.",
                    color = MilaRiaExtended.sectionHeader,
                    fontSize = 12.5.sp,
                    lineHeight = 19.4.sp
                )
                Spacer(Modifier.height(12.dp))
                // Three actions share the row. The two text buttons split the free width equally,
                // and the share button is fixed at 52dp.
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The label switches between set and change. In both cases it raises the same
                    // showPassword flag, so one dialog serves both.
                    LkOutlineButton(
                        if (detail.hasUnlockPassword) "비밀번호 변경" else "비밀번호 설정",
                        { showPassword.value = true },
                        Modifier.weight(1f),
                        height = 36.dp,
                        horizontalPadding = 9.dp,
                        fontSize = 13.sp
                    )
                    // Raises showReissue, which asks for re-pairing. Nothing is sent to the model
                    // from here.
                    LkOutlineButton(
                        "재페어링",
                        { showReissue.value = true },
                        Modifier.weight(1f),
                        height = 36.dp,
                        horizontalPadding = 9.dp,
                        fontSize = 13.sp
                    )
                    // Raises showShare. The fixed width is meant for the short label.
                    LkOutlineButton(
                        "공유",
                        { showShare.value = true },
                        Modifier.width(52.dp),
                        height = 36.dp,
                        horizontalPadding = 9.dp,
                        fontSize = 13.sp
                    )
                }
            }
            // ===== 고정 쉬는 시간 =====
            Column(
                modifier = lkCard(
                    Modifier.fillMaxWidth(),
                    scheme.outline,
                    scheme.surface,
                    14.dp
                ).padding(14.dp)
            ) {
                // The header row of the rest-schedule card puts the add link at the right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "고정 쉬는 시간", Modifier.weight(1f),
                        color = scheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The add link is plain clickable text, not a button, so it has no disabled
                    // state. The version gate inside the click handler is the only guard.
                    Text(
                        "+ 추가",
                        Modifier.lkClickable {
                            // Feature gate: if the child app is older than MIN_REST_SCHEDULE, the
                            // dialog is not opened. needUpdateFor gets the feature name and the
                            // minimum version instead, so the caller can ask for an update.
                            if (detail.outdated(AppVersions.MIN_REST_SCHEDULE))
                                // Because this if/else is one expression statement, exactly one of
                                // the two states is written per click. An outdated child never has
                                // addSchedule raised.
                                needUpdateFor.value = "고정 쉬는 시간" to AppVersions.MIN_REST_SCHEDULE else addSchedule.value =
                                true
                        },
                        color = scheme.primary,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The description always shows, whether or not any schedules exist.
                Spacer(Modifier.height(5.dp))
                Text(
                    "밥 먹는 시간·잠자는 시간처럼 정해진 시각에 저절로 쉬게 해요. 여러 개 등록할 수 있어요.",
                    color = MilaRiaExtended.sectionHeader,
                    fontSize = 12.5.sp,
                    lineHeight = 19.4.sp
                )
                // An empty list shows a single idle-colored line instead of rows. The forEach
                // branch below then draws nothing.
                if (detail.restSchedules.isEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "등록된 고정 쉬는 시간이 없어요.",
                        color = MilaRiaExtended.usageIdle,
                        fontSize = 12.5.sp
                    )
                } else detail.restSchedules.sortedBy { it.startMin }.forEach { s ->
                    Spacer(Modifier.height(10.dp))
                    // Each schedule is drawn as a smaller nested card on the background color, so
                    // it stands apart from the outer surface card.
                    Row(
                        lkCard(
                            Modifier.fillMaxWidth(),
                            scheme.outlineVariant,
                            scheme.background,
                            11.dp
                        )
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The text column takes the free width, which leaves the two chip buttons
                        // at their natural size on the right.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Disabled schedules stay listed but are dimmed to the idle color.
                            // Only the time line changes color; the duration line below keeps its
                            // header color.
                            Text(
                                "${s.daysText} · ${s.startText} ~ ${s.endText}",
                                color = if (s.enabled) scheme.onSurface else MilaRiaExtended.usageIdle,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The duration is formatted from s.minutes by fmtMin, not from the
                            // start and end text. The displayed length therefore depends on what
                            // minutes holds.
                            Text(
                                "${fmtMin(s.minutes)} 쉬기", color = MilaRiaExtended.sectionHeader,
                                fontSize = 12.sp
                            )
                        }
                        // Sends the opposite of the enabled value shown in this frame. The label
                        // and the request both come from the same s, so they agree. The row
                        // updates only when a new detail arrives.
                        LkChipButton(if (s.enabled) "끄기" else "켜기", {
                            model.toggleRestSchedule(s.id, !s.enabled)
                        })
                        // Removes by schedule id. Unlike the password and reset actions, this
                        // raises no confirmation flag here.
                        LkChipButton("삭제", {
                            model.removeRestSchedule(
                                s.id
                            )
                        }, color = scheme.error)
                    }
                }
            }
            // On iOS the DNS, site blocking, settings protection, continuous-use and reset
            // controls are all replaced by this one note. The whole else block below is Android
            // only.
            if (detail.isIos) Text(
                "개인 DNS·사이트 차단·설정 앱 보호·연속 사용 제한은 아직 아이폰에서 쓸 수 없어요. 막을 앱은 아이폰의 러브키즈 앱에서 아이와 함께 골라 주세요.",
                Modifier.padding(horizontal = 2.dp),
                color = MilaRiaExtended.usageIdle,
                fontSize = 11.5.sp,
                lineHeight = 17.5.sp
            ) else {
                // ===== 개인 DNS =====
                Column(
                    modifier = lkCard(
                        Modifier.fillMaxWidth(),
                        scheme.outline,
                        scheme.surface,
                        14.dp
                    ).padding(14.dp)
                ) {
                    // want is the DNS mode the parent chose, and a blank string means no choice
                    // has been made. actual is the label for what the child device reports right
                    // now.
                    val want = detail.dnsMode
                    val actual = dnsLabel(detail.actualDnsMode, detail.actualDnsHost)
                    // A blank want counts as matched. Otherwise the modes must be equal, and the
                    // hosts are compared, ignoring case, only when the mode is "hostname". For
                    // example, want "hostname" with dnsHost "Dns.Example" and actualDnsHost
                    // "dns.example" gives true, while the same hosts with a different
                    // actualDnsMode give false.
                    val matched = want.isBlank() || (want == detail.actualDnsMode &&
                            (want != "hostname" || detail.dnsHost.equals(detail.actualDnsHost, true)))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "개인 DNS", Modifier.weight(1f),
                            color = scheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // There are three badge states. Blank want gives the neutral not-set
                        // badge, so the not-set case wins over matched even though matched is also
                        // true there. After that, matched gives the success badge and a mismatch
                        // gives the error badge.
                        when {
                            want.isBlank() -> StatusBadge(
                                "안 정함",
                                scheme.surfaceVariant,
                                scheme.onSurfaceVariant
                            )

                            else -> if (matched) StatusBadge(
                                "맞음",
                                MilaRiaExtended.successContainer,
                                MilaRiaExtended.success
                            ) else StatusBadge(
                                "다름",
                                scheme.errorContainer,
                                scheme.error
                            )
                        }
                    }
                    // A spacer and the description, which says DNS filtering does not apply while
                    // site blocking is in use.
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "가족 필터 DNS 로 유해 사이트를 넓게 걸러요. ‘사이트 차단’을 쓰는 동안에는 적용되지 않아요(둘은 함께 쓸 수 없어요).",
                        color = MilaRiaExtended.sectionHeader,
                        fontSize = 12.5.sp,
                        lineHeight = 19.4.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    // Shows the chosen and the reported values side by side, both formatted by
                    // dnsLabel. The line turns red whenever matched is false, so the same mismatch
                    // is flagged in two places.
                    Text(
                        "정한 값: ${dnsLabel(detail.dnsMode, detail.dnsHost)}   ·   지금 아이 기기: $actual",
                        color = if (matched) MilaRiaExtended.sectionHeader else scheme.error,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    // The limitation note appears only when a mode is chosen and
                    // detail.dnsEnforceable is false. The note tells the parent the app can only
                    // report a changed value on this device.
                    if (want.isNotBlank() && !detail.dnsEnforceable) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "이 기기에서는 앱이 DNS 를 직접 바꿀 수 없어요(안드로이드 제한). 값이 달라지면 알려만 드려요 — 한 번 맞춰 두고 ‘설정 앱 보호’를 켜 두면 유지됩니다.",
                            color = MilaRiaExtended.usageIdle,
                            fontSize = 11.5.sp,
                            lineHeight = 17.5.sp
                        )
                    }
                    // The spacer before the edit button.
                    Spacer(Modifier.height(12.dp))
                    // The edit button is always enabled. Whether the editor opens is decided at
                    // click time by the version gate.
                    LkOutlineButton(
                        "개인 DNS 정하기",
                        {
                            // Gated on child version MIN_DNS, the same way as the other feature
                            // buttons.
                            if (detail.outdated(AppVersions.MIN_DNS)) needUpdateFor.value =
                                "개인 DNS" to AppVersions.MIN_DNS else editDns.value = true
                        },
                        Modifier.fillMaxWidth(),
                        height = 38.dp,
                        horizontalPadding = 9.dp,
                        fontSize = 13.sp
                    )
                }
                // ===== 사이트 차단 =====
                Column(
                    modifier = lkCard(
                        Modifier.fillMaxWidth(),
                        scheme.outline,
                        scheme.surface,
                        14.dp
                    ).padding(14.dp)
                ) {
                    // The header row of the site-blocking card, with an add link like the one on
                    // the rest-schedule card.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "사이트 차단", Modifier.weight(1f),
                            color = scheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The add link carries extra 4dp padding after lkClickable, so the padding
                        // sits inside the clickable area and enlarges the touch target.
                        Text(
                            "+ 추가",
                            Modifier
                                .lkClickable {
                                    // Gated on MIN_SITE_BLOCK. The same needUpdateFor state is shared
                                    // by every gated feature, so only the latest request is kept.
                                    if (detail.outdated(AppVersions.MIN_SITE_BLOCK)) needUpdateFor.value =
                                        "사이트 차단" to AppVersions.MIN_SITE_BLOCK else addSite.value = true
                                }
                                .padding(4.dp),
                            color = scheme.primary,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Two description lines. They say blocking applies device-wide, covers
                    // subdomains, and shows a VPN key icon while active.
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "기기 전체에서 걸러요. 브라우저뿐 아니라 앱 안에서 열리는 화면도 함께 막혀요.",
                        color = MilaRiaExtended.sectionHeader,
                        fontSize = 12.5.sp,
                        lineHeight = 19.4.sp
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "도메인을 넣으면 하위 주소까지 막혀요. 켜져 있는 동안 아이 기기 위쪽에 열쇠(VPN) 표시가 떠요. 아이가 필터를 끄면 활동에 기록되고 곧 다시 켜져요.",
                        color = MilaRiaExtended.usageIdle,
                        fontSize = 11.5.sp,
                        lineHeight = 17.5.sp
                    )
                    // The empty list shows a placeholder line. Nothing checks the DNS card's state
                    // here, even though the text says the two features exclude each other.
                    if (detail.blockedSites.isEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "아직 막은 사이트가 없어요.",
                            color = MilaRiaExtended.usageIdle,
                            fontSize = 12.5.sp
                        )
                    } else {
                        // A single top gap, followed by rows in the order detail.blockedSites
                        // gives. The hosts are not sorted.
                        Spacer(Modifier.height(10.dp))
                        // Each entry is a plain host string. The same string is used as the label
                        // and as the argument to removal.
                        detail.blockedSites.forEach { host ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Long hosts are cut to one line with an ellipsis so the release
                                // chip always stays visible.
                                Text(
                                    host, Modifier.weight(1f),
                                    color = scheme.onSurface,
                                    fontSize = 13.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Removes by exact host string and asks for no confirmation here.
                                LkChipButton("해제", {
                                    model.removeBlockedSite(
                                        host
                                    )
                                }, color = scheme.error)
                            }
                        }
                    }
                }
                // ===== 설정 앱 보호 =====
                Column(
                    modifier = lkCard(
                        Modifier.fillMaxWidth(),
                        scheme.outline,
                        scheme.surface,
                        14.dp
                    ).padding(14.dp)
                ) {
                    // The header badge shows only the current protectSettings flag.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "설정 앱 보호", Modifier.weight(1f),
                            color = scheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        if (detail.protectSettings) StatusBadge(
                            "켜짐",
                            MilaRiaExtended.successContainer,
                            MilaRiaExtended.success
                        ) else StatusBadge("끔", scheme.surfaceVariant, scheme.onSurfaceVariant)
                    }
                    // The descriptive texts list which settings screens are blocked. They also say
                    // the parent gets in with the unlock password.
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "아이가 설정에서 러브키즈를 끄거나 지우지 못하게 막아요.",
                        color = MilaRiaExtended.sectionHeader,
                        fontSize = 12.5.sp,
                        lineHeight = 19.4.sp
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "막는 화면: 앱 관리·앱 정보(강제 중지·삭제) · 접근성 · 기기 관리자 · 개발자 옵션\n와이파이·소리 같은 나머지 설정은 그대로 쓸 수 있고, 부모님은 해제 비밀번호로 들어가요.",
                        color = MilaRiaExtended.usageIdle,
                        fontSize = 11.5.sp,
                        lineHeight = 17.5.sp
                    )
                    // The spacer before any warnings and the toggle button.
                    Spacer(Modifier.height(12.dp))
                    // The channel "store" is the only value that gets special handling here. The
                    // warning and the disabled button below both key on that exact string.
                    if (detail.channel == "store") {
                        Text(
                            "이 기기는 스토어 버전이라 이 기능을 쓸 수 없어요. 대신 ‘앱’ 탭에서 설정 앱을 ‘시간 없음’으로 두면 설정 전체가 잠겨요.",
                            color = scheme.error,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // This warning depends only on hasUnlockPassword, so it can show together with
                    // the store warning.
                    if (!detail.hasUnlockPassword) {
                        Text(
                            "먼저 아래에서 ‘해제 비밀번호’를 정해 주세요. 그래야 부모님이 들어갈 수 있어요.",
                            color = scheme.error,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                        // The spacer after the password warning, added only when that warning
                        // shows.
                        Spacer(Modifier.height(8.dp))
                    }
                    // When on, the button reads as turning protection off and is drawn in the
                    // error color. When off, it reads as turning protection on and uses the
                    // primary color.
                    LkOutlineButton(
                        if (detail.protectSettings) "보호 끄기" else "보호 켜기",
                        {
                            // Gated on MIN_PROTECT_SETTINGS. Otherwise it sends the inverse of the current
                            // protectSettings value.
                            if (detail.outdated(AppVersions.MIN_PROTECT_SETTINGS)) needUpdateFor.value =
                                "설정 앱 보호" to AppVersions.MIN_PROTECT_SETTINGS else model.setProtectSettings(!detail.protectSettings)
                        },
                        Modifier.fillMaxWidth(),
                        enabled = detail.channel != "store" && (detail.hasUnlockPassword || detail.protectSettings),
                        height = 38.dp,
                        horizontalPadding = 9.dp,
                        fontSize = 13.sp,
                        color = if (detail.protectSettings) scheme.error else scheme.primary
                    )
                }
                // ===== 최대 연속 사용 시간 =====
                Column(
                    modifier = lkCard(
                        Modifier.fillMaxWidth(),
                        scheme.outline,
                        scheme.surface,
                        14.dp
                    ).padding(14.dp)
                ) {
                    // The field text is remembered with detail.maxContinuousMinutes as the key, so
                    // it resets from the server value whenever that value changes. Zero or less is
                    // shown as an empty field rather than "0". If the value stays the same,
                    // whatever the parent typed is kept across recompositions.
                    var maxMin by remember(detail.maxContinuousMinutes) {
                        mutableStateOf(
                            if (detail.maxContinuousMinutes > 0) detail.maxContinuousMinutes.toString() else ""
                        )
                    }
                    // Keyed on breakMinutes the same way, but a zero is shown as "0", not as an
                    // empty field.
                    var breakMin by remember(detail.breakMinutes) {
                        mutableStateOf(
                            detail.breakMinutes.toString()
                        )
                    }
                    // The header badge summarizes the saved values from detail, not the text
                    // fields. Unsaved edits therefore do not change it.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "최대 연속 사용시간", Modifier.weight(1f),
                            color = scheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        if (detail.maxContinuousMinutes > 0) StatusBadge(
                            "${detail.maxContinuousMinutes}분 · 휴식 ${detail.breakMinutes}분",
                            MilaRiaExtended.successContainer,
                            MilaRiaExtended.success
                        ) else StatusBadge("끔", scheme.surfaceVariant, scheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.height(5.dp))
                    // The wording switches on whether a limit is saved. When one is, it gives the
                    // saved minutes and break minutes.
                    Text(
                        if (detail.maxContinuousMinutes > 0) "연속 ${detail.maxContinuousMinutes}분을 쓰면 ${detail.breakMinutes}분 동안 사용을 일시 제한해요."
                        else "정한 시간만큼 연속으로 쓰면 사용을 잠시 제한해요.",
                        color = MilaRiaExtended.sectionHeader,
                        fontSize = 12.5.sp,
                        lineHeight = 19.4.sp
                    )
                    Spacer(Modifier.height(3.dp))
                    // This note says unlimited apps stay open and the count restarts after ten
                    // idle minutes.
                    Text(
                        "무제한 앱·그룹은 그대로 열리고, 10분 넘게 폰을 안 쓰면 연속 시간은 0분부터 다시 세요.",
                        color = MilaRiaExtended.usageIdle,
                        fontSize = 11.5.sp,
                        lineHeight = 17.5.sp
                    )
                    // Two equal-width input columns follow, one for the limit and one for the
                    // break.
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        Column(Modifier.weight(1f)) {
                            LkLabel("연속 사용")
                            Spacer(Modifier.height(6.dp))
                            // The limit field uses the numeric keyboard and shows "분" as a suffix.
                            LkInput(
                                maxMin,
                                {
                                    // 숫자만, 최대 세 자리
                                    if (it.all { c -> c.isDigit() } && it.length <= 3) maxMin = it
                                },
                                Modifier.fillMaxWidth(),
                                "예: 60",
                                height = 40.dp,
                                horizontalPadding = 9.dp,
                                radius = 12.dp,
                                fontSize = 13.5.sp,
                                numeric = true,
                                suffix = "분"
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            LkLabel("쉬는 시간")
                            Spacer(Modifier.height(6.dp))
                            // The break field works like the limit field. Its placeholder "30" is
                            // only a hint and is never sent.
                            LkInput(
                                breakMin,
                                {
                                    // The same filter as the limit field: digits only, at most
                                    // three characters, and empty allowed.
                                    if (it.all { c -> c.isDigit() } && it.length <= 3) breakMin = it
                                },
                                Modifier.fillMaxWidth(),
                                "30",
                                height = 40.dp,
                                horizontalPadding = 9.dp,
                                radius = 12.dp,
                                fontSize = 13.5.sp,
                                numeric = true,
                                suffix = "분"
                            )
                        }
                    }
                    // The spacer before the save and off buttons.
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        LkOutlineButton(
                            "저장",
                            {
                                // Sends both parsed fields. Because the enabled check below needs
                                // both to parse above 0, a click always sends real typed values,
                                // for example "60" and "10" give setMaxContinuous(60, 10).
                                model.setMaxContinuous(
                                    maxMin.toIntOrNull() ?: 0,
                                    breakMin.toIntOrNull() ?: 30
                                )
                            },
                            Modifier.weight(1f),
                            enabled = (maxMin.toIntOrNull() ?: 0) > 0 && (breakMin.toIntOrNull()
                                ?: 0) > 0,
                            height = 36.dp,
                            horizontalPadding = 9.dp,
                            fontSize = 13.sp
                        )
                        // The off button appears only while a positive limit is saved, and then it
                        // shares the row width with save.
                        if (detail.maxContinuousMinutes > 0) LkOutlineButton(
                            "끄기",
                            {
                                // Clears the limit field locally at once, then sends 0 with the
                                // typed break. If the break field is empty or not a number, it
                                // sends 30. The key on maxContinuousMinutes refreshes both fields
                                // once the saved value changes.
                                maxMin = ""; model.setMaxContinuous(
                                0,
                                breakMin.toIntOrNull() ?: 30
                            )
                            },
                            Modifier.weight(1f),
                            height = 36.dp,
                            horizontalPadding = 9.dp,
                            fontSize = 13.sp,
                            color = scheme.error
                        )
                    }
                }
                // This explanation sits outside any card, just above the reset button it
                // describes.
                Text(
                    "모든 앱을 ‘시간 없음’으로 되돌려요. 처음부터 다시 정하고 싶을 때 씁니다.",
                    Modifier.padding(horizontal = 2.dp),
                    color = MilaRiaExtended.usageIdle,
                    fontSize = 11.5.sp,
                    lineHeight = 17.5.sp
                )
                // Only raises showReset. The reset itself is not requested from the model here.
                // The button is drawn in the error color with its own border color to set it apart
                // from the other actions.
                LkOutlineButton(
                    "앱 사용 규칙 모두 초기화",
                    { showReset.value = true },
                    Modifier.fillMaxWidth(),
                    height = 42.dp,
                    horizontalPadding = 11.dp,
                    fontSize = 13.5.sp,
                    color = scheme.error,
                    borderColor = LkRaw.resetOutline
                )
            }
        }
    }

}
