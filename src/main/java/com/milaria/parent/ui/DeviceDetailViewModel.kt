/*
 * Holds the state of one device's detail screen as StateFlows built from repository streams, and
 * sends the parent's commands back through the repository. Repository streams pass their errors to
 * a catch handler and are shared with stateIn on the view-model scope, which keeps them running
 * for five seconds after the last subscriber leaves. Edits to rules, groups and favorites go first
 * into the local overlay `_local`, which `detail` merges over the server state until expireLocal
 * resets it. Time grants go from grantTime into `_pending` and `_sentAt`, and the grant streams
 * combine those with today's grant documents, status and a one-second tick. Each command runs in a
 * launched coroutine, writes any failure message to `error`, and a few commands first undo their
 * optimistic state.
 */
package com.milaria.parent.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.milaria.parent.data.ActivityEvent
import com.milaria.parent.data.AppRuleInfo
import com.milaria.parent.data.AppVersions
import com.milaria.parent.data.ChangeEntry
import com.milaria.parent.data.DeviceDetail
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.GroupInfo
import com.milaria.parent.data.PairingCode
import com.milaria.parent.data.ParentQuest
import com.milaria.parent.data.QuestForm
import com.milaria.parent.data.QuestSubmission
import com.milaria.parent.data.RestInfo
import com.milaria.parent.data.RestSchedule
import com.milaria.parent.data.ShareCode
import com.milaria.parent.data.TimeStatus
import com.milaria.parent.data.UnblockRequest
import com.milaria.parent.data.UsageStats
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 기기 상세 화면의 상태와 동작. */
class DeviceDetailViewModel(
    private val deviceId: String,
    private val repo: DeviceRepository = DeviceRepository(),
) : ViewModel() {

    /**
     * Set on the first call to ensureDefaultGroupOnce, so the repository check runs once per view
     * model even though serverDetail keeps emitting and even if the check fails.
     */
    private var defaultGroupChecked = false
    /**
     * Kept across emissions of grantToast so the last toast stays visible on later ticks that
     * bring nothing new.
     */
    private var lastToast: GrantToast? = null

    // 부모가 방금 한 조작을 서버 응답 전에 화면에 먼저 반영하는 로컬 오버레이.
    internal val _local = MutableStateFlow(Local())

    /**
     * Null until the device's first emission; detail and both init collectors read this one shared
     * flow.
     */
    private val serverDetail: StateFlow<DeviceDetail?> = repo.observeDevice(deviceId)
        .catch { ServerDetailErrorHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** 서버에서 읽은 기기 상태에 로컬 오버레이를 덮어 씁니다. null 값은 지워진 항목입니다. */
    val detail: StateFlow<DeviceDetail?> =
        combine(serverDetail, _local) { server, local -> DetailMerger()(server, local) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Property initializers and init blocks run in declaration order, so only the fields declared
     * above exist here. Because these collectors live as long as viewModelScope, serverDetail
     * stays subscribed and never hits the five-second WhileSubscribed stop.
     */
    init {
        viewModelScope.launch {
            // Null emissions are skipped, so the first non-null detail starts the default-group
            // check.
            serverDetail.collect { d -> if (d != null) ensureDefaultGroupOnce(d) }
        }
        // 서버가 이미 보여 주는 오버레이 항목은 걷어 낸다.
        viewModelScope.launch { serverDetail.collect(DetailCollector(this@DeviceDetailViewModel)) }
    }

    val usage: StateFlow<Map<String, Int>> =
        repo.observeTodayUsage(deviceId)
            .catch { emitUsageOnError(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 쉬는 시간 해제를 누른 시각 — 서버 반영 전까지 화면에서 먼저 걷어 냅니다.
    private val _restClearedAt = MutableStateFlow(0L)

    /**
     * Picks the rest that ends last among the one the device reports, the one the parent gave and
     * a running schedule; RestTicker re-checks it every 15 seconds. A rest started at or before
     * the clear time stays hidden.
     */
    val rest: StateFlow<RestInfo?> = combine(
        repo.observeRest(deviceId).catch { RestErrorHandler()(this, it) },
        detail, _restClearedAt, flow { RestTicker()(this) },
    ) { info, d, cleared, tick -> RestCombiner()(info, d, cleared, tick) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val continuousMinutes: StateFlow<Int?> =
        repo.observeContinuous(deviceId)
            .catch { ContinuousMinutesCatchHandler()(this, it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** 퀘스트별 오늘 번 분. */
    val earnedByQuest: StateFlow<Map<String, Int>> = repo.observeTodayEarnedByQuest(deviceId)
        .catch { EarnedByQuestCatchHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 오늘자 시간 지급 문서 — 아래 지급 관련 상태가 전부 여기서 파생됩니다.
    private val grantDocs: StateFlow<List<DeviceRepository.GrantDoc>> = repo.observeTodayGrantDocs(deviceId)
        .catch { GrantDocsCatchHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Minutes taken back and applied by the time of a status are taken off its granted minutes.
     */
    val timeStatus: StateFlow<Map<String, TimeStatus>> = combine(
        repo.observeTodayStatus(deviceId).catch { emitTimeStatusOnError(it) },
        grantDocs,
    ) { status, docs -> applyGrantsToTimeStatus(status, docs) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 보냈지만 아직 자식 기기에 반영되지 않은 지급.
    private val _pending = MutableStateFlow<List<PendingGrant>>(emptyList())

    /**
     * Totals derived from grantDocs by GrantTotalsFlow; grantInfo reads them as its counts.
     */
    private val parentGrants: StateFlow<Map<String, Int>> = GrantTotalsFlow(grantDocs)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 명령을 보낸 시각을 키마다 기억합니다 — 완료 확인에 씁니다.
    private val _sentAt = MutableStateFlow<Map<String, Long>>(emptyMap())

    // 키마다 "보냄" → "됨"/"응답 없음". Time-based states expire only because tick1s emits every second.
    val grantWait: StateFlow<Map<String, GrantState>> =
        combine(grantDocs, _sentAt, timeStatus, tick1s()) { docs, sentAt, status, now ->
            computeGrantWait(docs, sentAt, status, now)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 이미 토스트로 알린 지급 문서 id.
    private val announced = HashSet<String>()

    // 자식 기기에 방금 적용된 지급을 한 번씩 알리고, 마지막 토스트는 TOAST_MS 동안 유지합니다.
    val grantToast: StateFlow<GrantToast?> = combine(grantDocs, timeStatus, tick1s()) { docs, status, now ->
        val latestAt = status.values.maxOfOrNull { it.at } ?: 0L
        // A document counts as fresh only if it has been applied, was applied less than DONE_MS
        // ago, has not been announced, and the status time for its key is at or after the apply
        // time. When its key has no status, the newest status time for any key is used instead.
        // Example: appliedAt 100_000 and now 105_000 gives 5_000 < 8_000, so it passes; from now
        // 108_000 on it never qualifies again.
        val fresh = docs.filter { d ->
            d.appliedAt > 0L && now - d.appliedAt < DONE_MS && d.id !in announced &&
                (status[d.key]?.at ?: latestAt) >= d.appliedAt
        }.sortedWith(GrantToastComparator())
        // Each document is marked announced before its text is built, so one skipped by the
        // continue below is never announced later.
        for (d in fresh) {
            announced.add(d.id)
            val name = d.label.ifBlank { "앱" }
            // Delay between sending and applying, clamped so a clock skew never shows a negative
            // time.
            val lagMs = (d.appliedAt - d.at).coerceAtLeast(0L)
            // Integer division by 100 and then by 10.0 keeps one decimal, truncated: 2_345 ms
            // becomes 23 and then 2.3 seconds.
            val secs = lagMs / 100 / 10.0
            // Delays over ten seconds are shown in whole seconds, so 12_700 ms reads as 12
            // seconds.
            val lag = if (lagMs > 10_000L) "아이 폰에 늦게 적용됐어요 (${lagMs / 1000}초 뒤)"
            else "아이 폰에 적용됐어요 (${secs}초)"
            // Positive minutes are a grant; otherwise it is a take-back and the text shows the
            // minutes as a positive number.
            val text = if (d.minutes > 0) {
                "‘$name’ ${d.minutes}분 추가 · $lag"
            } else {
                // 다 회수되지 못한 지급은 여기서 알리지 않습니다.
                if ((d.taken ?: -d.minutes) < -d.minutes) continue
                "‘$name’ ${-d.minutes}분 회수 · $lag"
            }
            // When several documents are fresh in one pass, the one that GrantToastComparator
            // sorts last replaces the earlier toasts.
            lastToast = GrantToast(d.id, text, now)
        }
        // The toast stays visible while less than TOAST_MS has passed since its creation tick:
        // made at 50_000, it is shown through now 55_999.
        lastToast?.takeIf { now - it.at < TOAST_MS }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Minutes still on their way to the child's phone, per key. */
    val pendingGrant: StateFlow<Map<String, Int>> =
        combine(_pending, timeStatus, grantDocs, tick1s()) { pending, status, docs, now ->
            computePendingGrant(pending, status, docs, now)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Per key: today's bonus and the parent's grant totals, the applied minutes and the last grant. */
    val grantInfo: StateFlow<Map<String, GrantInfo>> =
        combine(timeStatus, grantDocs, parentGrants, _pending) { status, docs, counts, pending ->
            computeGrantInfo(status, docs, counts, pending)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Per key: grantInfo's total without the docs still on their way, which pendingGrant adds. */
    val grantedByKey: StateFlow<Map<String, Int>> =
        combine(grantInfo, timeStatus, grantDocs, tick1s()) { info, status, docs, now ->
            val onRoad = computePendingGrant(emptyList(), status, docs, now)
            // computePendingGrant gets an empty pending list, so only minutes still on the road in
            // the documents are subtracted; keys with no such minutes keep their left value.
            info.mapValues { (key, g) -> g.left - (onRoad[key] ?: 0) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    // 이미 안내한 부분 회수 문서 id.
    internal val shownTake = HashSet<String>()

    /** A take-back that got fewer minutes than asked, announced once. */
    val takeNotice: StateFlow<String?> = flow { grantDocs.collect(TakeNoticeCollector(this, this@DeviceDetailViewModel)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Empty until the repository emits.
     */
    val bonus: StateFlow<Map<String, Int>> = repo.observeTodayBonus(deviceId)
        .catch { BonusCatchHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * Empty until the repository emits.
     */
    val events: StateFlow<List<ActivityEvent>> = repo.observeEvents(deviceId)
        .catch { EventsCatchHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── 사용 시간 통계 ──
    private val _stats = MutableStateFlow<UsageStats?>(null)
    val stats: StateFlow<UsageStats?> = _stats
    private val _statsLoading = MutableStateFlow(false)
    val statsLoading: StateFlow<Boolean> = _statsLoading

    // 기기가 실제로 반영한 변경 피드.
    val changes: StateFlow<List<ChangeEntry>> = repo.observeChanges(deviceId)
        .catch { ChangesCatchHandler()(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // 이미 응답한 요청은 서버 반영 전이라도 목록에서 숨긴다.
    private val handled = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Filtering happens after catch, so the handled set still hides answered requests when the
     * repository stream fails.
     */
    val requests: StateFlow<List<UnblockRequest>> = repo.observeRequests(deviceId)
        .catch { RequestsErrorHandler()(this, it) }
        .combine(handled) { list, seen -> list.filterNot { key(it) in seen } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Holds only the latest failure message; each failure overwrites it and only clearError
     * empties it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _shareCode = MutableStateFlow<ShareCode?>(null)
    val shareCode: StateFlow<ShareCode?> = _shareCode

    /**
     * Empty until the repository emits.
     */
    val quests: StateFlow<List<ParentQuest>> = repo.observeQuests(deviceId)
        .catch { emitEmptyQuests(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // 자식 앱의 최신 버전은 화면을 열 때 한 번만 가져온다.
    private val _latestChildVersion = MutableStateFlow("")
    val latestChildVersion: StateFlow<String> = _latestChildVersion

    /**
     * Runs once at construction. If the fetch returns null, the version stays an empty string.
     */
    init {
        viewModelScope.launch {
            val latest = AppVersions.fetch()
            if (latest != null) _latestChildVersion.value = latest.child
        }
    }

    private val _reissuedCode = MutableStateFlow<PairingCode?>(null)
    val reissuedCode: StateFlow<PairingCode?> = _reissuedCode

    /** 로컬 오버레이에 규칙 한 건을 얹습니다. */
    private fun localRule(pkg: String, f: (AppRuleInfo?) -> AppRuleInfo?) {
        // The overlay's entry is used first, otherwise the rule from the merged detail.
        val current = _local.value.rules[pkg] ?: detail.value?.rules?.get(pkg)
        // The result of f is stored even when it is null, because a null entry is how the overlay
        // marks a removed rule.
        _local.value = _local.value.copy(rules = _local.value.rules + (pkg to f(current)))
        expireLocal()
    }

    // 서버 값이 따라잡을 시간이 지나면 오버레이를 걷어 냅니다.
    private fun expireLocal() {
        // Each call starts its own timer, and every timer resets the whole overlay. The first
        // timer to fire therefore also drops entries added after it started.
        viewModelScope.launch {
            delay(DONE_MS)
            _local.value = Local()
        }
    }

    /**
     * The clear time is set before the command is sent, so the rest disappears from the screen at
     * once; a rest that started at or before this time stays hidden.
     */
    fun clearRest() {
        _restClearedAt.value = System.currentTimeMillis()  // 즉시 화면에서 걷어냄 — 명령은 비동기
        viewModelScope.launch {
            // On failure the mark goes back to 0, so the rest can show again.
            try { repo.clearRest(deviceId) }
            catch (e: Exception) { _error.value = e.localizedMessage; _restClearedAt.value = 0L }
        }
    }

    /**
     * statsLoading is true while the request runs, and finally resets it even on failure; on
     * failure the earlier stats stay in place.
     */
    fun loadStats(period: String) {
        viewModelScope.launch {
            _statsLoading.value = true
            try { _stats.value = repo.loadUsageStats(deviceId, period) }
            catch (e: Exception) { _error.value = e.localizedMessage }
            finally { _statsLoading.value = false }
        }
    }

    /**
     * The id together with the time, so a later request with the same id and a new time shows
     * again.
     */
    private fun key(r: UnblockRequest) = "${r.id}@${r.at}"

    fun resolveRequest(req: UnblockRequest, approve: Boolean, mode: String? = null, dailyMinutes: Int? = null) {
        // A repeated tap on a request that is already handled does nothing.
        if (key(req) in handled.value) return
        // The request leaves the list at once; if the call fails it is put back.
        handled.value = handled.value + key(req)
        // Only an approved limited request records a send time, and grantWait checks completion
        // against that key.
        if (approve && mode == "limited") {
            // 앱이 실제로 있는 그룹에 묶여 있으면 그룹 키로 완료를 확인합니다.
            val group = detail.value?.rules?.get(req.pkg)
                ?.let { r -> r.group.takeIf { !r.overrideGroup } }
                ?.takeIf { it in detail.value?.groups.orEmpty() }
            // Example: the rule names group g1, overrideGroup is false and g1 is in groups, so the
            // key is "group:g1". Otherwise the package name is used.
            _sentAt.value = _sentAt.value + ((group?.let { "group:$it" } ?: req.pkg) to System.currentTimeMillis())
        }

        viewModelScope.launch {
            try { repo.resolveRequest(deviceId, req, approve, mode, dailyMinutes) }
            catch (e: Exception) {
                handled.value = handled.value - key(req)
                _error.value = "요청을 처리하지 못했어요: ${e.localizedMessage ?: ""}"
            }
        }
    }

    /**
     * If the exception has no message, a fixed Korean text is shown.
     */
    fun issueShareCode() {
        viewModelScope.launch {
            try { _shareCode.value = repo.issueShareCode(deviceId) }
            catch (e: Exception) { _error.value = e.localizedMessage ?: "공유 코드 발급 실패" }
        }
    }
    fun dismissShareCode() { _shareCode.value = null }

    /** 기본 그룹 확인은 화면당 한 번만 합니다. */
    fun ensureDefaultGroupOnce(detail: DeviceDetail) {
        // The flag is set before the launch, so a failed check is not retried.
        if (defaultGroupChecked) return
        defaultGroupChecked = true
        viewModelScope.launch {
            try { repo.ensureDefaultGroup(deviceId, detail) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun saveGroup(groupId: String?, name: String, mode: String, daily: Int?, monthly: Int?) {
        // Only an existing group gets an overlay entry; a new group (null id) appears only once
        // the server sends it.
        if (groupId != null) {
            // The overlay keeps the daily and monthly minutes only for limited mode, while the
            // repository gets the raw values and the untrimmed name.
            val info = GroupInfo(
                groupId, name.trim(), mode,
                if (mode == "limited") daily else null,
                if (mode == "limited") monthly else null,
            )
            _local.value = _local.value.copy(groups = _local.value.groups + (groupId to info))
            expireLocal()
        }
        viewModelScope.launch {
            try { repo.saveGroup(deviceId, groupId, name, mode, daily, monthly) }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun deleteGroup(groupId: String, memberPkgs: List<String>) {
        // A null entry marks the group as deleted in the overlay.
        _local.value = _local.value.copy(groups = _local.value.groups + (groupId to null))
        for (pkg in memberPkgs) {
            // Members without a rule stay null, because copy runs only on an existing rule.
            localRule(pkg) { r -> r?.copy(group = null) }
        }
        expireLocal()
        viewModelScope.launch {
            try { repo.deleteGroup(deviceId, groupId, memberPkgs) }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setMaxContinuous(minutes: Int, breakMinutes: Int) {
        viewModelScope.launch {
            try { repo.setMaxContinuous(deviceId, minutes, breakMinutes) }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setDns(mode: String, host: String) {
        viewModelScope.launch {
            try { repo.setDns(deviceId, mode, host) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun addBlockedSite(site: String) {
        // The whole new list is sent, built from the detail value at the time of the call.
        val cur = detail.value?.blockedSites ?: emptyList()
        val s = site.trim()
        // Blank input is ignored after trimming.
        if (s.isBlank()) return
        viewModelScope.launch {
            try { repo.setBlockedSites(deviceId, cur + s, "사이트 차단 추가 — ‘$s’") }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun removeBlockedSite(site: String) {
        val cur = detail.value?.blockedSites ?: emptyList()
        viewModelScope.launch {
            // Removes every entry exactly equal to site, without trimming.
            try { repo.setBlockedSites(deviceId, cur.filter { it != site }, "사이트 차단 해제 — ‘$site’") }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setProtectSettings(on: Boolean) {
        viewModelScope.launch {
            try { repo.setProtectSettings(deviceId, on) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun addRestSchedule(days: List<Int>, startMin: Int, minutes: Int) {
        val cur = detail.value?.restSchedules ?: emptyList()
        // The id is "rs_" plus the current time in milliseconds, and the days are sorted before
        // saving.
        val schedule = RestSchedule("rs_${System.currentTimeMillis()}", days.sorted(), startMin, minutes)
        saveSchedules(
            cur + schedule,
            "고정 쉬는 시간 추가 — ${schedule.daysText} ${schedule.startText} ~ ${schedule.endText}",
        )
    }

    fun removeRestSchedule(id: String) {
        val cur = detail.value?.restSchedules ?: emptyList()
        // Used only for the log text. If the id is not found, the list is sent unchanged and the
        // log has no suffix.
        val target = cur.firstOrNull { it.id == id }
        val list = cur.filter { it.id != id }
        val suffix = target?.let { " — ${it.daysText} ${it.startText}" } ?: ""
        saveSchedules(list, "고정 쉬는 시간 삭제$suffix")
    }

    fun toggleRestSchedule(id: String, on: Boolean) {
        val cur = detail.value?.restSchedules ?: emptyList()
        // Only the matching schedule changes; the list keeps its order.
        val list = cur.map { if (it.id == id) it.copy(enabled = on) else it }
        saveSchedules(list, "고정 쉬는 시간 " + if (on) "켬" else "끔")
    }

    /**
     * Every schedule change sends the whole list together with a log text.
     */
    private fun saveSchedules(list: List<RestSchedule>, log: String) {
        viewModelScope.launch {
            try { repo.saveRestSchedules(deviceId, list, log) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun startRest(minutes: Int) {
        viewModelScope.launch {
            try { repo.startRest(deviceId, minutes) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setLockAll(on: Boolean) {
        viewModelScope.launch {
            try { repo.setLockAll(deviceId, on) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setAppGroup(pkg: String, groupId: String?) {
        // An app with no rule first gets a "block" rule. Setting a group clears overrideGroup, and
        // a null groupId only removes the group.
        localRule(pkg) { r -> (r ?: AppRuleInfo("block")).let {
            if (groupId == null) it.copy(group = null) else it.copy(group = groupId, overrideGroup = false)
        } }
        viewModelScope.launch {
            try { repo.setAppGroup(deviceId, pkg, groupId) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setRule(pkg: String, mode: String?, dailyMinutes: Int? = null, monthlyMinutes: Int? = null) {
        // mode 가 null 이면 규칙을 지운 것으로 오버레이합니다.
        localRule(pkg) { r -> mode?.let {
            // The overlay rule keeps the app's current group with overrideGroup false, and keeps
            // the minutes only for limited mode; the repository gets the raw minutes.
            AppRuleInfo(
                it,
                if (it == "limited") dailyMinutes else null,
                if (it == "limited") monthlyMinutes else null,
                r?.group,
                false,
            )
        } }
        viewModelScope.launch {
            try {
                repo.setAppRule(deviceId, pkg, mode, dailyMinutes, monthlyMinutes)
            } catch (e: Exception) {
                _error.value = e.localizedMessage
            }
        }
    }

    // ── 퀘스트 ──
    fun addQuest(form: QuestForm) {
        viewModelScope.launch { try { repo.addQuest(deviceId, form) } catch (e: Exception) { _error.value = e.localizedMessage } }
    }
    fun editQuest(questId: String, form: QuestForm) {
        viewModelScope.launch { try { repo.editQuest(deviceId, questId, form) } catch (e: Exception) { _error.value = e.localizedMessage } }
    }

    fun photoOf(q: ParentQuest): String? = q.submissionPhoto

    /**
     * Calls the repository each time; the caller collects the returned flow.
     */
    fun submissions(questId: String): Flow<List<QuestSubmission>> = repo.observeSubmissions(deviceId, questId)

    /**
     * onDone receives true after the request succeeds and false after it fails.
     */
    fun sendUpdateNotice(version: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                repo.requestChildUpdate(deviceId, version)
                onDone(true)
            } catch (e: Exception) {
                _error.value = e.localizedMessage
                onDone(false)
            }
        }
    }

    /** 시간을 주거나(양수) 회수합니다(음수). 실패하면 대기 표시를 되돌립니다. */
    fun grantTime(key: String, label: String, minutes: Int) {
        // The send time is both the value stored in _sentAt and the identity of the pending entry,
        // which the rollback below uses.
        val sent = System.currentTimeMillis()
        // A new grant to the same key replaces that key's earlier send time.
        _sentAt.value = _sentAt.value + (key to sent)
        _pending.value = _pending.value + PendingGrant(key, minutes, sent)
        viewModelScope.launch {
            try { repo.grantTime(deviceId, key, label, minutes) }
            catch (e: Exception) {
                // Removes every pending entry with this send time, then the key's send time.
                _pending.value = _pending.value.filterNot { it.at == sent }
                _sentAt.value = _sentAt.value - key
                val prefix = if (minutes < 0) "시간을 회수하지 못했어요: " else "시간을 주지 못했어요: "
                _error.value = prefix + (e.localizedMessage ?: "")
            }
        }
    }

    fun approveQuest(q: ParentQuest) {
        viewModelScope.launch { try { repo.approveQuest(deviceId, q) } catch (e: Exception) { _error.value = e.localizedMessage } }
    }
    /**
     * The default empty submissionId is passed on as it is.
     */
    fun rejectQuest(questId: String, submissionId: String = "") {
        viewModelScope.launch { try { repo.rejectQuest(deviceId, questId, submissionId) } catch (e: Exception) { _error.value = e.localizedMessage } }
    }
    fun reopenQuest(questId: String) { viewModelScope.launch { try { repo.reopenQuest(deviceId, questId) } catch (e: Exception) { _error.value = e.localizedMessage } } }
    fun deleteQuest(questId: String) { viewModelScope.launch { try { repo.deleteQuest(deviceId, questId) } catch (e: Exception) { _error.value = e.localizedMessage } } }

    fun reissuePairingCode() {
        viewModelScope.launch {
            try { _reissuedCode.value = repo.reissuePairingCode(deviceId) }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }
    fun dismissReissuedCode() { _reissuedCode.value = null }

    /**
     * No overlay is used, so the screen changes only when the server's detail changes.
     */
    fun resetAllRules() {
        viewModelScope.launch {
            try {
                repo.resetAllRules(deviceId)
            } catch (e: Exception) {
                _error.value = e.localizedMessage
            }
        }
    }

    /** 즐겨찾기 — 로컬 오버레이로 즉시 반영합니다. */
    fun setFavorite(pkg: String, favorite: Boolean) {
        // The overlay shows the new favorite value at once, until expireLocal resets it.
        _local.value = _local.value.copy(favorites = _local.value.favorites + (pkg to favorite))
        expireLocal()
        viewModelScope.launch {
            try { repo.setFavorite(deviceId, pkg, favorite) } catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    fun setUnlockPassword(password: String) {
        viewModelScope.launch {
            try { repo.setUnlockPassword(deviceId, password) }
            catch (e: Exception) { _error.value = e.localizedMessage }
        }
    }

    /**
     * Called by the screen after it has shown the message.
     */
    fun clearError() { _error.value = null }

    /**
     * DONE_MS sets both how long the overlay lives and the window in which an applied grant can
     * still be announced; TOAST_MS sets how long a toast stays.
     */
    private companion object {
        // 완료 표시와 로컬 오버레이가 유지되는 시간.
        const val DONE_MS = 8_000L
        // 지급 결과 토스트가 떠 있는 시간.
        const val TOAST_MS = 6_000L
    }

    /**
     * Values are built by computeGrantInfo; grantedByKey subtracts the minutes still on the road
     * from left.
     */
    data class GrantInfo(
        val left: Int,
        val history: List<Int>,
        val last: Pair<Int, Long>?,
    )

    enum class GrantState { SENDING, DONE, NO_ANSWER }

    /** 지급 결과 토스트 하나. */
    data class GrantToast(val id: String, val text: String, val at: Long)

    /**
     * In rules and groups a null value marks a deleted entry, while a missing key means there is
     * no local change.
     */
    data class Local(
        val rules: Map<String, AppRuleInfo?> = emptyMap(),
        val groups: Map<String, GroupInfo?> = emptyMap(),
        val favorites: Map<String, Boolean> = emptyMap(),
    )

    /**
     * `at` is the send time from grantTime and is how a failed grant finds its entry to remove.
     */
    internal data class PendingGrant(val key: String, val minutes: Int, val at: Long)
}
