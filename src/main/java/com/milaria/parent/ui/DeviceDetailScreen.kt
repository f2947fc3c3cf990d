/*
 * Renders one child device as a single lazy list fed by DeviceDetailViewModel's flows, plus the
 * dialogs that its settings open. Every flow is collected once at the top, and the values or State
 * holders are passed down to item classes and composables, whose actions go back to the view model
 * as calls, often through small lambda factories. Dialog visibility lives in MutableState flags
 * created in DeviceDetailScreen, which the settings item sets and DetailDialogs reads. Time
 * figures for app rows and group cards use one key scheme: the package name for an app, or
 * "group:" plus the group id for a group.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.AppRuleInfo
import com.milaria.parent.data.AppVersions
import com.milaria.parent.data.ChangeEntry
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.GroupInfo
import com.milaria.parent.data.InstalledAppInfo
import com.milaria.parent.data.RestInfo
import com.milaria.parent.data.RestSchedule
import com.milaria.parent.data.TimeStatus
import com.milaria.parent.data.effectiveGroup
import com.milaria.parent.data.offlineSince
import com.milaria.parent.ui.DeviceDetailViewModel.GrantInfo
import com.milaria.parent.ui.DeviceDetailViewModel.GrantState

/** 기기 한 대의 화면: 머리, 쉬는 시간, 요청, 앱, 그룹, 숙제, 통계, 활동·변경, 설정이 한 목록에 이어진다. */
@Composable
fun DeviceDetailScreen(vm: DeviceDetailViewModel, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // These flows stay as State objects rather than unwrapped values, so the item classes read
    // .value during their own composition.
    val detailState = vm.detail.collectAsState()
    val usage = vm.usage.collectAsState()
    val bonus = vm.bonus.collectAsState()
    val timeStatus = vm.timeStatus.collectAsState()
    val pendingGrant = vm.pendingGrant.collectAsState()
    val grantWait = vm.grantWait.collectAsState()
    val grantedTotals = vm.grantedByKey.collectAsState()
    val grantInfo = vm.grantInfo.collectAsState()
    val quests = vm.quests.collectAsState()
    val events = vm.events.collectAsState()
    val changes = vm.changes.collectAsState()
    // These are unwrapped with by because the list builder reads them directly.
    val requests by vm.requests.collectAsState()
    val rest by vm.rest.collectAsState()
    val continuous by vm.continuousMinutes.collectAsState()
    val stats by vm.stats.collectAsState()
    val statsLoading by vm.statsLoading.collectAsState()
    val grantToast by vm.grantToast.collectAsState()
    val takeNotice by vm.takeNotice.collectAsState()
    val error by vm.error.collectAsState()
    // DeviceDetailStatsItem receives this state; only "week" is tested here, so any other value
    // counts as the non-week view.
    val statsPeriod = remember { mutableStateOf("week") }
    // Holds the sessionId of the request whose answer card is open; null means no card is open.
    val expandedRequest = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the update dialog in DetailDialogs; the pair holds the feature label
    // and the minimum child-app version.
    val needUpdateFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    // These flags are held here so that the settings item, which raises them, and DetailDialogs,
    // which shows and clears them, share the same state.
    val showPassword = remember { mutableStateOf(false) }
    val showReissue = remember { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val addSchedule = remember { mutableStateOf(false) }
    val editDns = remember { mutableStateOf(false) }
    val addSite = remember { mutableStateOf(false) }
    val showReset = remember { mutableStateOf(false) }

    val d = detailState.value
    Column(Modifier.fillMaxSize().background(cs.background).statusBarsPadding()) {
        // Until the detail loads, only a back arrow and a loading line show; return@Column skips
        // the rest of the column body.
        if (d == null) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("‹", Modifier.lkClickable(onBack).padding(end = 12.dp), color = cs.onSurface, fontSize = 26.sp)
                Text("기기 정보를 불러오는 중이에요…", color = MilaRiaExtended.sectionHeader, fontSize = 14.sp)
            }
            return@Column
        }
        // AppRuleItem and the groups item take a HashMap, so a fresh copy of the flow value is
        // made on each recomposition.
        val grantedByKey = HashMap(grantedTotals.value)
        // This is rebuilt only when the detail object changes, not when usage or grant flows tick.
        val pieces = remember(d) { rulePieces(d) }
        val isWeek = statsPeriod.value == "week"
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item("header") { Header(d, onBack, vm) }
            item("rest") { RestCard(d, rest, continuous, vm, needUpdateFor) }
            if (requests.isNotEmpty()) {
                item("requests") { SectionTitle("요청") }
                // Each key joins the request id and its timestamp, so the same id with a different
                // time gets a different key.
                items(requests.size, ItemKeyAt({ r -> "request_${r.id}@${r.at}" }, requests), ItemContentTypeAt(NullContentType, requests)) { index ->
                    DeviceRequestItem(requests, cs, expandedRequest, d).invoke(this, index)
                }
                // The answer card is shown only when the expanded sessionId matches a listed
                // request; answering resets expandedRequest, which removes the card.
                requests.firstOrNull { it.sessionId == expandedRequest.value }?.let { req ->
                    item("request_answer") { RequestAnswer(req.label) { approve, mode, minutes -> vm.resolveRequest(req, approve, mode, minutes); expandedRequest.value = null } }
                }
            }
            item("apps") { SectionTitle("앱") }
            // pieces is passed both as items and as pieces, so AppRuleItem's last-row test uses
            // the same list it indexes.
            items(pieces.size, DeviceDetailItemKey({ _, p -> "app_${p.key}" }, pieces), DeviceDetailItemType(pieces)) { index ->
                AppRuleItem(pieces, pieces, cs, d, grantedByKey, vm, bonus, usage, timeStatus, pendingGrant, grantWait, grantInfo, needUpdateFor).invoke(this, index)
            }
            item("groups") {
                DeviceDetailGroupsItem(d, grantedByKey, vm, usage, bonus, timeStatus, pendingGrant, grantWait, grantInfo, needUpdateFor).Content(this)
            }
            item("quests") { DeviceDetailQuestsItem(d, vm, quests, usage).Content(this) }
            item("stats") {
                SectionTitle("사용 시간")
                Spacer(Modifier.height(8.dp))
                DeviceDetailStatsItem(vm, cs, statsPeriod).Content(this)
            }
            // stats is a delegated property and cannot be smart-cast, so it is copied into a local
            // before the null check.
            val st = stats
            // While loading, or while stats are missing, one placeholder line replaces all the
            // stats entries.
            if (statsLoading || st == null) {
                item("stats_loading") { Text("통계를 불러오는 중이에요…", color = MilaRiaExtended.sectionHeader, fontSize = 13.sp) }
            } else {
                item("stats_usage", content = deviceDetailStatsItem(cs, isWeek, st))
                appUsageItems(d, st, cs, isWeek)
                item("quiz_header", content = deviceDetailProblemItem(isWeek))
                item("quiz", content = quizStatsItem(st, cs, isWeek))
            }
            item("events") { SectionTitle("활동") }
            val eventList = events.value
            // The key lambda casts each item to ActivityEvent, so the list must hold only events;
            // reading events.value once keeps the count, the keys and the rows on one list.
            items(eventList.size, DeviceDetailEventItemKey({ _, e -> "event_${(e as ActivityEvent).id}" }, eventList), DeviceDetailEventItemType(eventList)) { index ->
                DeviceDetailEventItemContent(eventList, events).invoke(this, index)
            }
            item("changes") { SectionTitle("바뀐 설정") }
            changeRowItems(changes)
            item("settings") {
                SectionTitle("설정")
                Spacer(Modifier.height(8.dp))
                with(DeviceDetailItemContent(cs, d, showPassword, showReissue, showShare, needUpdateFor, addSchedule, vm, editDns, addSite, showReset)) { Content() }
            }
        }
        // This is placed after the LazyColumn inside the Column; the list takes the remaining
        // height through weight(1f), so the messages stay at the bottom.
        Messages(grantToast?.text, takeNotice, error) { vm.clearError() }
    }
    // The dialogs are composed outside the Column; this null check skips them while loading, since
    // return@Column only leaves the column body.
    if (d != null) DetailDialogs(d, vm, needUpdateFor, showPassword, showReissue, showShare, addSchedule, editDns, addSite, showReset)
}

/** 즐겨찾기를 먼저, 나머지 앱을 이름순으로, 칸마다 머리글을 붙인다. */
private fun rulePieces(d: DeviceDetail): List<Piece> {
    // Sorting before the partition keeps both halves in label order. Labels C, A and B, with B a
    // favourite, give: favourites header, B, installed-apps header, A, C.
    val (fav, rest) = d.inventory.sortedBy { it.label }.partition { it.pkg in d.favorites }
    val out = ArrayList<Piece>()
    // A header piece has no app and an app piece has no header; AppRuleItem depends on this when
    // it reads app!!.
    if (fav.isNotEmpty()) { out.add(Piece("h_fav", "즐겨찾기", null)); fav.forEach { out.add(Piece(it.pkg, null, it)) } }
    if (rest.isNotEmpty()) { out.add(Piece("h_apps", "설치된 앱", null)); rest.forEach { out.add(Piece(it.pkg, null, it)) } }
    return out
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun Header(d: DeviceDetail, onBack: () -> Unit, vm: DeviceDetailViewModel) {
    val cs = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("‹", Modifier.lkClickable(onBack).padding(end = 12.dp), color = cs.onSurface, fontSize = 26.sp)
        Column(Modifier.weight(1f)) {
            Text(d.childName, color = cs.onSurface, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // offlineSince returning null is read as connected, but only when lastSeenAt exists; a
            // device that never reported gets its own text.
            val since = offlineSince(d.lastSeenAt)
            val status = when {
                d.lastSeenAt == null -> "아직 연결되지 않았어요"
                since == null -> "연결됨"
                else -> "$since 접속"
            }
            // Nulls and blanks are removed before joining, so a missing model or a blank version
            // leaves no empty part between the dots.
            Text(listOf(d.model, status, d.appVersion.takeIf { it.isNotBlank() }?.let { "앱 v$it" })
                .filterNotNull().filter { it.isNotBlank() }.joinToString(" · "),
                color = if (since == null && d.lastSeenAt != null) MilaRiaExtended.success else MilaRiaExtended.sectionHeader,
                fontSize = 12.5.sp)
        }
        // The button sends the opposite of lockAll, and its label and colour follow the same flag.
        LkOutlineButton(if (d.lockAll) "잠금 풀기" else "모두 잠그기", { vm.setLockAll(!d.lockAll) }, height = 36.dp,
            fontSize = 13.sp, color = if (d.lockAll) cs.primary else cs.error)
    }
}

@Composable
private fun RestCard(d: DeviceDetail, rest: RestInfo?, continuous: Int?, vm: DeviceDetailViewModel,
                     needUpdateFor: MutableState<Pair<String, String>?>) {
    val cs = MaterialTheme.colorScheme
    var minutes by remember { mutableStateOf("30") }
    Column(Modifier.fillMaxWidth().lkCard(cs.outline, cs.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("쉬는 시간", color = cs.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // A running rest shows its progress and an end button; otherwise the card shows the start
        // controls.
        if (rest != null) {
            Text("${rest.sourceText} · ${rest.leftMin}분 남음 · ${rest.passedMin}분 지남", color = cs.primary, fontSize = 13.sp)
            LkOutlineButton("쉬는 시간 끝내기", { vm.clearRest() }, Modifier.fillMaxWidth(), height = 38.dp, fontSize = 13.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only digits are accepted, at most three, so the typed value stays within 0..999.
                LkInput(minutes, { if (it.all(Char::isDigit) && it.length <= 3) minutes = it }, Modifier.weight(1f), "30",
                    height = 38.dp, numeric = true, suffix = "분")
                LkOutlineButton("지금 쉬게 하기", {
                    // If d.outdated reports the child app below the minimum for giving rest,
                    // needUpdateFor opens the update dialog instead of starting a rest.
                    if (d.outdated(AppVersions.MIN_REST_GIVE)) needUpdateFor.value = "쉬는 시간 주기" to AppVersions.MIN_REST_GIVE
                    else vm.startRest(minutes.toIntOrNull() ?: 30)
                }, Modifier.weight(1f), enabled = (minutes.toIntOrNull() ?: 0) > 0, height = 38.dp, fontSize = 13.sp)
            }
        }
        // The continuous-use line appears only when the view model has a value.
        continuous?.let { Text("지금 연속 사용 ${fmtMin(it)}", color = MilaRiaExtended.sectionHeader, fontSize = 12.5.sp) }
    }
}

/** 펼친 요청에 답하기: 허락하면 정한 방식(하루 몇 분 또는 무제한)으로 규칙을 바꾼다. */
@Composable
private fun RequestAnswer(label: String, answer: (approve: Boolean, mode: String?, minutes: Int?) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Segment index 0 means limited daily minutes and 1 means unlimited; the choice stays local to
    // this card.
    var limited by remember { mutableStateOf(true) }
    var minutes by remember { mutableStateOf("30") }
    Column(Modifier.fillMaxWidth().lkCard(LkRaw.requestOutline, cs.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("‘$label’ 요청에 답하기", color = LkRaw.requestMeta, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        LkSegment(listOf("하루 시간 정하기", "무제한"), if (limited) 0 else 1, { limited = it == 0 }, listOf(cs.primary), Modifier.fillMaxWidth())
        // Up to four digits are accepted, so the limit stays within 0..9999 minutes.
        if (limited) LkInput(minutes, { if (it.all(Char::isDigit) && it.length <= 4) minutes = it }, Modifier.fillMaxWidth(),
            "30", height = 40.dp, numeric = true, suffix = "분")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LkOutlineButton("거절", { answer(false, null, null) }, Modifier.weight(1f), color = cs.error)
            // Approving sends "limited" with the parsed minutes, or 30 if they do not parse, or
            // sends "unlimited" with null minutes; refusing sends null for both.
            LkFillButton("허락", { answer(true, if (limited) "limited" else "unlimited", if (limited) minutes.toIntOrNull() ?: 30 else null) },
                Modifier.weight(1f), enabled = !limited || (minutes.toIntOrNull() ?: 0) > 0)
        }
    }
}

/** 앱 한 줄의 즐겨찾기 켜고 끄기. */
internal fun favoriteAction(vm: DeviceDetailViewModel, app: InstalledAppInfo, d: DeviceDetail): () -> Unit =
    { vm.setFavorite(app.pkg, app.pkg !in d.favorites) }

/** 앱을 그룹에 넣거나(null 이면) 뺀다. */
internal fun groupAction(vm: DeviceDetailViewModel, app: InstalledAppInfo): (String?) -> Unit =
    { groupId -> vm.setAppGroup(app.pkg, groupId) }

/** 앱에 주는 사용 방식: mode 와 하루·한 달 분. */
internal fun ruleAction(vm: DeviceDetailViewModel, app: InstalledAppInfo): (String?, Int?, Int?) -> Unit =
    { mode, daily, monthly -> vm.setRule(app.pkg, mode, daily, monthly) }

/** 시간을 더 주거나(양수) 회수한다(음수) — 앱이 그룹에 있으면 그룹에. 회수는 아이 앱이 새 버전이어야 한다. */
internal fun grantTimeAction(d: DeviceDetail, vm: DeviceDetailViewModel, capKey: String, g: GroupInfo?, app: InstalledAppInfo,
                             needUpdateFor: MutableState<Pair<String, String>?>): (Int) -> Unit = { minutes ->
    if (minutes < 0 && d.outdated(AppVersions.MIN_TIME_TAKE)) needUpdateFor.value = "사용시간 회수" to AppVersions.MIN_TIME_TAKE
    else vm.grantTime(capKey, g?.name ?: app.label, minutes)
}

/**
 * Any mode other than the two named ones, including null and "block", is labelled as having no
 * time.
 */
private fun modeText(mode: String?): String = when (mode) { "unlimited" -> "무제한"; "limited" -> "제한"; else -> "시간 없음" }
/**
 * This order sets the segment indices: indexOf maps a mode to the selected index, and MODES[i]
 * maps a tapped index back to a mode.
 */
private val MODES = listOf("block", "limited", "unlimited")

/**
 * A null state produces no status line at all.
 */
private fun waitText(wait: GrantState?): String? = when (wait) {
    GrantState.SENDING -> "보내는 중…"
    GrantState.DONE -> "아이 폰에 적용됐어요"
    GrantState.NO_ANSWER -> "아이 폰이 응답하지 않아요"
    null -> null
}

/** 앱 한 줄: 아이콘, 이름, 오늘 사용·남은 시간. 누르면 사용 방식, 그룹, 시간 주기·회수가 펼쳐진다. */
@Composable
fun AppRuleRow(
    modifier: Modifier,
    app: InstalledAppInfo,
    rule: AppRuleInfo?,
    groups: Map<String, GroupInfo>,
    usedToday: Int,
    granted: Int,
    remaining: Int?,
    limit: Int,
    groupPlayed: Int?,
    favorite: Boolean,
    onFavorite: () -> Unit,
    onPin: (String?) -> Unit,
    onGrant: (String?, Int?, Int?) -> Unit,
    onChange: (Int) -> Unit,
    wait: GrantState?,
    info: GrantInfo?,
) {
    val cs = MaterialTheme.colorScheme
    var open by remember { mutableStateOf(false) }
    // If the rule names a group that is missing from groups, this yields null and the row acts as
    // ungrouped.
    val group = rule.effectiveGroup?.let { groups[it] }
    Column(modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.lkClickable { open = !open }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AppIcon(app.iconB64, 32.dp, 9.dp)
            Column(Modifier.weight(1f)) {
                Text(app.label, color = cs.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Null remaining means unlimited, and a zero limit means no time at all. For
                // example, limit 75 with remaining 15 takes the last branch.
                val left = when {
                    remaining == null -> "무제한"
                    limit == 0 -> "시간 없음"
                    else -> "남은 ${fmtMin(remaining)} / ${fmtMin(limit)}"
                }
                // The group name and the shared play time are added only when grouped; AppRuleItem
                // passes null groupPlayed for ungrouped apps.
                val inGroup = group?.let { " · ${it.name}" + (groupPlayed?.let { p -> " 함께 ${fmtMin(p)}" } ?: "") } ?: ""
                Text("오늘 ${fmtMin(usedToday)} · $left$inGroup" + (if (granted > 0) " · 추가 ${fmtMin(granted)}" else ""),
                    color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp)
                waitText(wait)?.let { Text(it, color = if (wait == GrantState.NO_ANSWER) cs.error else cs.primary, fontSize = 11.5.sp) }
            }
            Text(if (favorite) "★" else "☆", Modifier.lkClickable(onFavorite).padding(4.dp),
                color = if (favorite) cs.tertiary else MilaRiaExtended.usageIdle, fontSize = 18.sp)
        }
        if (open) {
            // Precedence is the same as in AppRuleItem: the group's mode, then the app's rule,
            // then "block".
            val mode = group?.mode ?: rule?.mode ?: "block"
            // Keyed on rule, so the text resets to the saved daily minutes whenever a new rule
            // arrives; it shows 60 when none is saved.
            var daily by remember(rule) { mutableStateOf(rule?.dailyMinutes?.toString() ?: "60") }
            // Only ungrouped apps can set their own mode; grouped apps show the group's rule
            // instead.
            if (group == null) {
                // An unknown mode makes indexOf return -1, which is clamped to 0, so the segment
                // shows block.
                LkSegment(MODES.map(::modeText), MODES.indexOf(mode).coerceAtLeast(0),
                    { i -> onGrant(MODES[i], if (MODES[i] == "limited") daily.toIntOrNull() ?: 60 else null, rule?.monthlyMinutes) },
                    listOf(cs.error, cs.primary, MilaRiaExtended.success), Modifier.fillMaxWidth())
                if (mode == "limited") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LkInput(daily, { if (it.all(Char::isDigit) && it.length <= 4) daily = it }, Modifier.weight(1f), "60",
                        height = 38.dp, numeric = true, suffix = "분 / 하루")
                    LkOutlineButton("저장", { onGrant("limited", daily.toIntOrNull() ?: 60, rule?.monthlyMinutes) }, height = 38.dp, fontSize = 13.sp)
                }
            } else {
                Text("‘${group.name}’ 그룹 규칙(${modeText(group.mode)})을 따라요", color = MilaRiaExtended.sectionHeader, fontSize = 12.sp)
            }
            // The picker and the grant chips show in both cases, so a grouped app can still leave
            // its group or receive time from here.
            GroupPicker(groups, rule.effectiveGroup, onPin)
            // onChange was built with capKey, so grants made from a grouped app's row go to the
            // group.
            GrantChips(onChange, info)
        }
    }
}

/** 시간 더 주기·회수 단추와 마지막으로 보낸 분. */
@Composable
private fun GrantChips(grant: (Int) -> Unit, info: GrantInfo?) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        LkChipButton("+10분", { grant(10) })
        LkChipButton("+30분", { grant(30) })
        LkChipButton("−10분", { grant(-10) }, color = MaterialTheme.colorScheme.error)
        // info.last is destructured as a pair whose first part is the minutes. A positive value
        // gets a plus sign; a value of -10 shows its own minus.
        info?.last?.let { (m, _) -> Text("최근 ${if (m > 0) "+" else ""}${m}분", color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp) }
    }
}

@Composable
private fun GroupPicker(groups: Map<String, GroupInfo>, current: String?, onPin: (String?) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Box {
        // The box shows "그룹 없음" when there is no current group or when its id is not in groups.
        LkDropdownBox(current?.let { groups[it]?.name }?.let { "그룹: $it" } ?: "그룹 없음", { menu = true }, Modifier.fillMaxWidth())
        DropdownMenu(menu, { menu = false }) {
            // Choosing no group passes null, which removes the app from its group.
            DropdownMenuItem(text = { Text("그룹 없음") }, onClick = { onPin(null); menu = false })
            // Groups are listed by name, and the menu closes after any pick.
            for (g in groups.values.sortedBy { it.name }) DropdownMenuItem(text = { Text(g.name) }, onClick = { onPin(g.id); menu = false })
        }
    }
}

/** 규칙 그룹들: 만들기·고치기·지우기, 앱 넣고 빼기, 그룹에 시간 주기. */
@Composable
fun GroupSection(
    groups: Map<String, GroupInfo>,
    inventory: List<InstalledAppInfo>,
    rules: Map<String, AppRuleInfo>,
    usage: Map<String, Int>,
    bonus: Map<String, Int>,
    timeStatus: Map<String, TimeStatus>,
    grantedByKey: HashMap<String, Int>,
    pendingGrant: Map<String, Int>,
    grantWait: Map<String, GrantState>,
    grantInfo: Map<String, GrantInfo>,
    save: (String?, String, String, Int, Int) -> Unit,
    del: (String) -> Unit,
    assign: (String, String?) -> Unit,
    grantTime: (String, String, Int) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // editing holds the group being changed, and creating marks a new group; either one opens the
    // dialog below.
    var editing by remember { mutableStateOf<GroupInfo?>(null) }
    var creating by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("규칙 그룹", Modifier.weight(1f), color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            LkOutlineButton("그룹 만들기", { creating = true }, height = 36.dp, fontSize = 13.sp)
        }
        if (groups.isEmpty()) Text("그룹이 없어요. 여러 앱의 시간을 함께 묶어 관리할 수 있어요.", color = MilaRiaExtended.sectionHeader, fontSize = 13.sp)
        for (g in groups.values.sortedBy { it.name }) {
            // This key matches AppRuleItem's capKey, so grant, status and wait entries line up
            // between app rows and group cards.
            val key = "group:${g.id}"
            val members = inventory.filter { rules[it.pkg].effectiveGroup == g.id }
            val played = members.sumOf { usage[it.pkg] ?: 0 }
            // The first positive device-reported grant wins, then the tracked total, then the
            // group's bonus, plus any pending grant. For example, no status, 20 tracked and 10
            // pending give 30.
            val granted = ((timeStatus[key]?.granted?.takeIf { it > 0 } ?: grantedByKey[key] ?: bonus[key] ?: 0) + (pendingGrant[key] ?: 0)).coerceAtLeast(0)
            Column(Modifier.fillMaxWidth().lkCard(cs.outline, cs.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(g.name, color = cs.onSurface, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                        // Only limited groups have a limit. For example, 60 daily plus 30 granted
                        // with 70 played leaves 20, and play beyond the limit floors at zero.
                        val limit = if (g.mode == "limited") (g.dailyMinutes ?: 0) + granted else null
                        Text("${modeText(g.mode)} · 오늘 ${fmtMin(played)}" + (limit?.let { " · 남은 ${fmtMin((it - played).coerceAtLeast(0))}" } ?: ""),
                            color = MilaRiaExtended.sectionHeader, fontSize = 12.sp)
                        waitText(grantWait[key])?.let { Text(it, color = cs.primary, fontSize = 11.5.sp) }
                    }
                    LkChipButton("편집", { editing = g })
                    Spacer(Modifier.padding(3.dp))
                    LkChipButton("삭제", { del(g.id) }, color = cs.error)
                }
                // Each member row removes its app from the group by assigning null.
                for (m in members) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(m.label, Modifier.weight(1f), color = cs.onSurface, fontSize = 13.sp)
                    LkChipButton("빼기", { assign(m.pkg, null) })
                }
                // This remember sits inside a loop with no key, so each open flag belongs to a
                // slot in the sorted order, not to a group id.
                var menu by remember { mutableStateOf(false) }
                Box {
                    LkDropdownBox("앱 넣기", { menu = true }, Modifier.fillMaxWidth())
                    DropdownMenu(menu, { menu = false }) {
                        // The add menu lists every app not already in this group, including apps
                        // in other groups, so picking one moves it here.
                        for (a in inventory.filter { rules[it.pkg].effectiveGroup != g.id }) {
                            DropdownMenuItem(text = { Text(a.label) }, onClick = { assign(a.pkg, g.id); menu = false })
                        }
                    }
                }
                // Chips here call grantTime directly, passing the group's key and name.
                GrantChips({ grantTime(key, g.name, it) }, grantInfo[key])
            }
        }
    }
    // The editing group is captured here, so save gets null for a new group and the group's id for
    // an edited one; both flags reset after a save or a dismiss.
    if (creating || editing != null) {
        val g = editing
        GroupDialog(g, { creating = false; editing = null }) { name, mode, daily, monthly -> save(g?.id, name, mode, daily, monthly); creating = false; editing = null }
    }
}

@Composable
private fun GroupDialog(group: GroupInfo?, onDismiss: () -> Unit, onSave: (String, String, Int, Int) -> Unit) {
    // These remember calls have no key, so the fields are seeded only when the dialog enters
    // composition. A new group starts as limited, with 60 daily and 0 monthly minutes.
    var name by remember { mutableStateOf(group?.name ?: "") }
    var mode by remember { mutableStateOf(group?.mode ?: "limited") }
    var daily by remember { mutableStateOf((group?.dailyMinutes ?: 60).toString()) }
    var monthly by remember { mutableStateOf((group?.monthlyMinutes ?: 0).toString()) }
    val cs = MaterialTheme.colorScheme
    LkDialog(onDismiss) {
        LkDialogTitle(if (group == null) "그룹 만들기" else "그룹 고치기")
        Spacer(Modifier.height(14.dp))
        LkLabel("그룹 이름")
        Spacer(Modifier.height(6.dp))
        LkInput(name, { name = it }, Modifier.fillMaxWidth(), "예: 게임")
        Spacer(Modifier.height(12.dp))
        LkSegment(MODES.map(::modeText), MODES.indexOf(mode).coerceAtLeast(0), { mode = MODES[it] },
            listOf(cs.error, cs.primary, MilaRiaExtended.success), Modifier.fillMaxWidth())
        if (mode == "limited") {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LkInput(daily, { if (it.all(Char::isDigit) && it.length <= 4) daily = it }, Modifier.weight(1f), "60", numeric = true, suffix = "분 / 하루")
                // The monthly field allows up to five digits, one more than the daily field.
                LkInput(monthly, { if (it.all(Char::isDigit) && it.length <= 5) monthly = it }, Modifier.weight(1f), "0", numeric = true, suffix = "분 / 달")
            }
        }
        Spacer(Modifier.height(16.dp))
        // Values that do not parse save as 0, and the name is trimmed. Daily and monthly minutes
        // are sent even when the mode is not limited.
        LkDialogButtons("취소", onDismiss, "저장", { onSave(name.trim(), mode, daily.toIntOrNull() ?: 0, monthly.toIntOrNull() ?: 0) },
            enabled = name.isNotBlank())
    }
}

/** 활동 한 줄: 언제, 무엇을. */
@Composable
fun ActivityRow(event: ActivityEvent, isFirst: Boolean, isLast: Boolean) {
    val cs = MaterialTheme.colorScheme
    // isFirst and isLast shape the list segment, so callers must pass the row's real position
    // within its run.
    Row(Modifier.fillMaxWidth().lkListSegment(isFirst, isLast, cs.outline, cs.outlineVariant, cs.surface).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(event.message, Modifier.weight(1f), color = cs.onSurface, fontSize = 13.sp)
        Text(fmtAgo(event.at), color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp)
    }
}

/** 바뀐 설정 한 줄: 누가, 무엇을, 언제. */
@Composable
fun ChangeRow(entry: ChangeEntry, isFirst: Boolean, isLast: Boolean) {
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().lkListSegment(isFirst, isLast, cs.outline, cs.outlineVariant, cs.surface).padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(entry.message, color = cs.onSurface, fontSize = 13.sp)
        Text("${entry.byName} · ${fmtAgo(entry.at)}", color = MilaRiaExtended.sectionHeader, fontSize = 11.5.sp)
    }
}

/** 아래쪽 알림: 시간 적용 토스트, 부분 회수 안내, 오류(눌러서 닫기). */
@Composable
private fun Messages(toast: String?, takeNotice: String?, error: String?, clearError: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The toast and the notice stack in that order, each only when non-null.
        for (text in listOfNotNull(toast, takeNotice)) {
            Text(text, Modifier.fillMaxWidth().padding(horizontal = 16.dp).lkCard(cs.outline, cs.primaryContainer).padding(12.dp),
                color = cs.onPrimaryContainer, fontSize = 13.sp)
        }
        if (error != null) {
            // Only the error card responds to taps; a tap calls clearError.
            Text("$error  ✕", Modifier.fillMaxWidth().padding(horizontal = 16.dp).lkCard(cs.error, cs.errorContainer)
                .lkClickable(clearError).padding(12.dp), color = cs.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}


/** 설정 칸의 버튼이 여는 대화상자들. */
@Composable
private fun DetailDialogs(
    d: DeviceDetail,
    vm: DeviceDetailViewModel,
    needUpdateFor: MutableState<Pair<String, String>?>,
    showPassword: MutableState<Boolean>,
    showReissue: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    addSchedule: MutableState<Boolean>,
    editDns: MutableState<Boolean>,
    addSite: MutableState<Boolean>,
    showReset: MutableState<Boolean>,
) {
    val cs = MaterialTheme.colorScheme
    // The length check runs on the trimmed text, and InputDialog closes itself after it calls
    // save.
    if (showPassword.value) InputDialog("해제 비밀번호", "아이 기기에서 부모 모드로 들어갈 때 넣어요. 4자 이상.", "비밀번호",
        { it.length >= 4 }, { showPassword.value = false }) { vm.setUnlockPassword(it) }
    if (addSite.value) InputDialog("사이트 차단 추가", "막을 주소를 넣어요. 예: example.com", "example.com",
        { it.isNotBlank() }, { addSite.value = false }) { vm.addBlockedSite(it) }
    if (showReissue.value) LkDialog({ showReissue.value = false }) {
        LkDialogTitle("다시 연결할까요?")
        LkConfirmBody("새 연결 코드를 만들어요. 아이 기기에서 새 코드를 넣으면 다시 연결돼요. 예전 코드는 더 쓸 수 없어요.")
        LkDialogButtons("취소", { showReissue.value = false }, "새 코드 만들기", { vm.reissuePairingCode(); showReissue.value = false })
    }
    // This dialog shows while the view model holds a reissued code and closes through
    // dismissReissuedCode.
    vm.reissuedCode.collectAsState().value?.let { PairingCodeDialog(it, "아이 기기의 앱에서 이 코드를 넣어 주세요.") { vm.dismissReissuedCode() } }
    // Sharing has no dialog flag of its own. The effect runs when showShare changes, requests a
    // code, and resets the flag at once; the dialog below shows whenever shareCode is non-null.
    LaunchedEffect(showShare.value) { if (showShare.value) { vm.issueShareCode(); showShare.value = false } }
    vm.shareCode.collectAsState().value?.let { code ->
        LkDialog({ vm.dismissShareCode() }) { DeviceShareCodeContent(code, untilText(code.expiresAtMillis), cs, vm) }
    }
    if (addSchedule.value) ScheduleDialog({ addSchedule.value = false }) { days, start, minutes -> vm.addRestSchedule(days, start, minutes) }
    if (editDns.value) DnsDialog(d, { editDns.value = false }) { mode, host -> vm.setDns(mode, host) }
    if (showReset.value) LkDialog({ showReset.value = false }) {
        LkDialogTitle("앱 사용 규칙을 모두 지울까요?")
        LkConfirmBody("앱마다 정한 사용 방식과 시간이 모두 지워져요. 되돌릴 수 없어요.")
        LkDialogButtons("취소", { showReset.value = false }, "모두 초기화", { vm.resetAllRules(); showReset.value = false },
            confirmContainerColor = cs.error)
    }
    // This dialog shows while needUpdateFor is set. The feature name keys the sent state, so a
    // different feature starts with no send result.
    needUpdateFor.value?.let { (feature, min) ->
        val latest by vm.latestChildVersion.collectAsState()
        var sent by remember(feature) { mutableStateOf<Boolean?>(null) }
        LkDialog({ needUpdateFor.value = null }) {
            LkDialogTitle("아이 앱을 업데이트해 주세요")
            // A null sent state adds nothing, while true or false adds a result line; a blank app
            // version shows as "?".
            LkConfirmBody("‘$feature’ 기능은 아이 앱 v$min 이상에서 쓸 수 있어요. 지금 아이 앱은 v${d.appVersion.ifBlank { "?" }}이에요." +
                when (sent) { true -> "\n아이 기기에 업데이트 알림을 보냈어요."; false -> "\n알림을 보내지 못했어요."; null -> "" })
            LkDialogButtons("닫기", { needUpdateFor.value = null }, "업데이트 알림 보내기",
                { vm.sendUpdateNotice(latest.ifBlank { min }) { sent = it } }, weight = 2f)
        }
    }
}

@Composable
private fun InputDialog(title: String, desc: String, placeholder: String, ok: (String) -> Boolean, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    LkDialog(onDismiss) {
        LkDialogTitle(title)
        LkDialogDesc(desc)
        Spacer(Modifier.height(14.dp))
        LkInput(text, { text = it }, Modifier.fillMaxWidth(), placeholder)
        Spacer(Modifier.height(16.dp))
        // Both the check and the save use the trimmed text, so spaces around it never count toward
        // a length rule.
        LkDialogButtons("취소", onDismiss, "저장", { onSave(text.trim()); onDismiss() }, enabled = ok(text.trim()))
    }
}

/** 고정 쉬는 시간: 요일(1=월…7=일), 시작 시각, 길이. */
@Composable
private fun ScheduleDialog(onDismiss: () -> Unit, onSave: (List<Int>, Int, Int) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The dialog starts with all seven days selected, beginning at 21:00 and lasting 60 minutes.
    var days by remember { mutableStateOf((1..7).toSet()) }
    var hour by remember { mutableStateOf("21") }
    var minute by remember { mutableStateOf("00") }
    var length by remember { mutableStateOf("60") }
    // start counts minutes after midnight, so 21 and 00 give 1260. An unparsable part becomes -1,
    // but valid is then false.
    val start = (hour.toIntOrNull() ?: -1) * 60 + (minute.toIntOrNull() ?: -1)
    val valid = days.isNotEmpty() && (hour.toIntOrNull() ?: -1) in 0..23 && (minute.toIntOrNull() ?: -1) in 0..59 &&
        (length.toIntOrNull() ?: 0) in 1..720
    LkDialog(onDismiss) {
        LkDialogTitle("고정 쉬는 시간 추가")
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (day in 1..7) {
                val on = day in days
                Text(RestSchedule.DAY_NAMES[day - 1],
                    Modifier.weight(1f).lkCard(if (on) cs.primary else cs.outline, if (on) cs.primaryContainer else cs.surface, 8.dp)
                        .lkClickable { days = if (on) days - day else days + day }.padding(vertical = 8.dp),
                    color = cs.onSurface, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LkInput(hour, { if (it.all(Char::isDigit) && it.length <= 2) hour = it }, Modifier.weight(1f), "21", numeric = true, suffix = "시")
            LkInput(minute, { if (it.all(Char::isDigit) && it.length <= 2) minute = it }, Modifier.weight(1f), "00", numeric = true, suffix = "분부터")
            LkInput(length, { if (it.all(Char::isDigit) && it.length <= 3) length = it }, Modifier.weight(1f), "60", numeric = true, suffix = "분")
        }
        Spacer(Modifier.height(16.dp))
        // enabled is tied to valid, which has already parsed the length before toInt runs; days
        // are sent sorted, whatever order they were tapped in.
        LkDialogButtons("취소", onDismiss, "추가", { onSave(days.sorted(), start, length.toInt()); onDismiss() }, enabled = valid)
    }
}

/** 개인 DNS: 끔, 자동, 직접 정한 주소. */
@Composable
private fun DnsDialog(d: DeviceDetail, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    val modes = listOf("off", "automatic", "hostname")
    // A stored mode outside the three known ones opens as automatic, which also keeps indexOf from
    // returning -1 for the segment.
    var mode by remember { mutableStateOf(d.dnsMode.takeIf { it in modes } ?: "automatic") }
    var host by remember { mutableStateOf(d.dnsHost) }
    val cs = MaterialTheme.colorScheme
    LkDialog(onDismiss) {
        LkDialogTitle("개인 DNS 정하기")
        Spacer(Modifier.height(14.dp))
        LkSegment(listOf("끔", "자동", "주소 지정"), modes.indexOf(mode), { mode = modes[it] }, listOf(cs.primary), Modifier.fillMaxWidth())
        if (mode == "hostname") {
            Spacer(Modifier.height(12.dp))
            // The host is trimmed on every keystroke.
            LkInput(host, { host = it.trim() }, Modifier.fillMaxWidth(), "dns.example.com")
        }
        Spacer(Modifier.height(16.dp))
        // The host is sent only in hostname mode, and other modes send an empty host; hostname
        // mode cannot be saved while the host is blank.
        LkDialogButtons("취소", onDismiss, "저장", { onSave(mode, if (mode == "hostname") host else ""); onDismiss() },
            enabled = mode != "hostname" || host.isNotBlank())
    }
}
