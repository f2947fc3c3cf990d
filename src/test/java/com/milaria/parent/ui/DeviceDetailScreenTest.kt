/*
 * Drives DeviceDetailScreen under the Compose test rule on Robolectric, backed by the stub store.
 * open() signs up, creates a device, writes the fields a paired child phone reports, builds a
 * DeviceDetailViewModel and shows the screen. Tests then click and type through the UI and wait
 * with device {} until the write reaches the device document. Other tests play the child's side
 * with childSet and wait for the text that follows. The very tall window lets the tests reach
 * every section without scrolling.
 */
package com.milaria.parent.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.milaria.ComposeStubTest
import com.milaria.parent.data.DeviceRepository
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h9000dp")
class DeviceDetailScreenTest : ComposeStubTest() {
    /**
     * Set by open(), so each test calls open() first.
     */
    private lateinit var id: String
    /**
     * Kept so clear() can cancel the view model's collectors after each test; it stays null if a
     * test never opened the screen.
     */
    private var vm: DeviceDetailViewModel? = null

    @After fun clear() { vm?.viewModelScope?.cancel() }
    /**
     * Recomputed on each read; it matches the key of today's day document.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** A paired device as the child's phone reports it, shown on its screen. */
    private fun open(device: JSONObject = JSONObject()) {
        signUp()
        id = runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }.deviceId
        // Merged onto what createDeviceWithPairingCode wrote. The caller's fields are copied in
        // last, so they override these defaults, as appVersion does in
        // asksOutdatedChildAppToUpdate. A lastSeenAt of now makes the header read as connected.
        childSet("devices/$id", JSONObject().put("model", "Pixel 7").put("status", "paired").put("appVersion", "0.15.40")
            .put("lastSeenAt", System.currentTimeMillis()).put("defaultGroupMade", true)
            .put("inventory", JSONArray().put(app("com.game", "Game")).put(app("com.video", "Video"))).also { d ->
                device.keys().forEach { d.put(it, device.get(it)) }
            }, merge = true)
        vm = DeviceDetailViewModel(id)
        // A local copy, so the composable captures a non-null view model.
        val vm = vm!!
        rule.setContent { MilaRiaTheme { DeviceDetailScreen(vm) {} } }
        // The model name in the header shows the device document has loaded.
        shows("Pixel 7")
    }

    private fun app(pkg: String, label: String) = JSONObject().put("pkg", pkg).put("label", label)
    /**
     * Polls the stored device document until cond holds, then returns it freshly read.
     */
    private fun device(cond: (JSONObject) -> Boolean): JSONObject { waitFor { stub.doc("devices/$id")?.let(cond) == true }; return stub.doc("devices/$id")!! }
    /**
     * Finds a text field by its current text, placeholder or default value, and replaces all of
     * it.
     */
    private fun type(placeholderOrValue: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(placeholderOrValue)).performTextReplacement(text)

    @Test fun headerShowsTheLiveStatus() {
        open()
        shows("Pixel 7 · 연결됨 · 앱 v0.15.40")
        // Two hours back, 7,200,000 ms, turns the header from connected into a last-seen time.
        childSet("devices/$id", JSONObject().put("lastSeenAt", System.currentTimeMillis() - 2 * 3_600_000), merge = true)
        shows("Pixel 7 · 2시간 전 접속")
    }

    @Test fun showsEventsAndChanges() {
        open()
        childSet("devices/$id/events/e1", JSONObject().put("type", "open").put("message", "Game 을 열었어요").put("at", System.currentTimeMillis()))
        childSet("devices/$id/changes/c1", JSONObject().put("message", "쉬는 시간 적용").put("byName", "아이 폰").put("at", System.currentTimeMillis()))
        shows("Game 을 열었어요")
        // A change line shows who made it and a relative time, here just now.
        shows("아이 폰 · 방금")
    }

    @Test fun changesAnAppRule() {
        open()
        click("Game")
        click("제한")
        // The limited form offers 60 minutes, which the test replaces with 45.
        type("60", "45")
        click("저장")
        device { it.optJSONObject("rules")?.optJSONObject("com.game")?.optInt("dailyMinutes") == 45 }
        assertEquals("limited", stub.doc("devices/$id")!!.getJSONObject("rules").getJSONObject("com.game").getString("mode"))
    }

    @Test fun marksFavourite() {
        open()
        // The first star is Game's, the first app in the inventory, as the condition on com.game
        // confirms.
        rule.onAllNodesWithText("☆")[0].performClick()
        device { it.optJSONObject("favorites")?.optBoolean("com.game") == true }
        shows("즐겨찾기")
    }

    @Test fun locksAll() {
        open()
        click("모두 잠그기")
        device { it.optBoolean("lockAll") }
        shows("잠금 풀기")
    }

    @Test fun resetsAllRules() {
        open(JSONObject().put("rules", JSONObject().put("com.game", JSONObject().put("mode", "unlimited"))))
        click("앱 사용 규칙 모두 초기화")
        confirm("모두 초기화")
        // The rules object must remain and be empty, not vanish.
        device { it.optJSONObject("rules")?.length() == 0 }
    }

    @Test fun savesGroupMovesAppInAndDeletesIt() {
        open()
        click("그룹 만들기")
        type("예: 게임", "게임")
        confirm("저장")
        // The group key is generated, so the test reads it back from the document.
        val gid = device { it.optJSONObject("groups")?.length() == 1 }.getJSONObject("groups").keys().next()
        shows("앱 넣기")
        click("앱 넣기")
        // Game also appears in the screen's app list; the last match is the one in the picker.
        rule.onAllNodesWithText("Game").onLast().performClick()
        device { it.optJSONObject("rules")?.optJSONObject("com.game")?.optString("group") == gid }
        // The first clickable delete belongs to the group. Removing the group also strips group
        // from Game's rule.
        rule.onAllNodes(hasText("삭제") and hasClickAction()).onFirst().performClick()
        device { it.getJSONObject("groups").length() == 0 && it.optJSONObject("rules")?.optJSONObject("com.game")?.has("group") == false }
    }

    @Test fun givesAndTakesBackMinutesWithTheChildsAnswer() {
        // A 60-minute limit, so one +10 gives the 70 minutes checked below.
        open(JSONObject().put("rules", JSONObject().put("com.game", JSONObject().put("mode", "limited").put("dailyMinutes", 60))))
        click("Game")
        click("+10분")
        shows("보내는 중…")
        val grants = DeviceRepository().observeTodayGrantDocs(id)
        val sent = grants.awaitFirst { it.isNotEmpty() }.single()
        val now = System.currentTimeMillis()
        childSet("devices/$id/grants/${sent.id}", JSONObject().put("appliedAt", now), merge = true)
        // Applied, no status yet: the ten minutes count once.
        vm!!.grantInfo.awaitFirst { it["com.game"]?.history == listOf(10) }
        rule.waitForIdle()
        // 60 allowed plus 10 granted reads as 1 hour 10 minutes left of 1 hour 10 minutes, with 10
        // extra.
        rule.onNodeWithText("남은 1시간 10분 / 1시간 10분 · 추가 10분", substring = true).assertExists()
        // This status is reported one millisecond after appliedAt. It confirms the grant and
        // brings up the applied notice and the grant toast.
        childSet("devices/$id/days/$today", JSONObject().put("day", today).put("status", JSONObject()
            .put("com.game", JSONObject().put("left", 10).put("granted", 10).put("at", now + 1))), merge = true)
        shows("아이 폰에 적용됐어요")
        shows("‘Game’ 10분 추가")

        click("−10분")
        val take = grants.awaitFirst { it.size == 2 }.first { it.minutes < 0 }
        // The child takes back only 4 of the 10 minutes, and the notice explains that only 4 extra
        // minutes were left.
        childSet("devices/$id/grants/${take.id}", JSONObject().put("appliedAt", System.currentTimeMillis()).put("taken", 4), merge = true)
        shows("‘Game’에 남은 추가 시간이 4분뿐이라 4분만 회수했어요.")
    }

    @Test fun startsAndClearsRest() {
        open()
        click("지금 쉬게 하기")
        // Starting rest without picking a length writes 30 minutes.
        device { it.optInt("restGivenMinutes") == 30 }
        shows("부모가 준 쉬는 시간 · 30분 남음")
        click("쉬는 시간 끝내기")
        device { it.optLong("restClearAt") > 0 }
        shows("지금 쉬게 하기")
    }

    @Test fun addsTogglesAndRemovesSchedule() {
        open()
        // The first '+ 추가' belongs to schedules; the second, used in addsAndRemovesBlockedSite, to
        // blocked sites.
        rule.onAllNodesWithText("+ 추가")[0].performClick()
        confirm("추가")
        device { it.optJSONArray("restSchedules")?.length() == 1 }
        // A new schedule defaults to every day, 21:00 to 22:00.
        shows("매일 · 21:00 ~ 22:00")
        click("끄기")
        // A missing enabled reads as true here, so only an explicit false passes.
        device { it.getJSONArray("restSchedules").getJSONObject(0).optBoolean("enabled", true) == false }
        click("삭제")
        device { it.getJSONArray("restSchedules").length() == 0 }
    }

    @Test fun approvesOneRequestAndDeniesAnother() {
        open()
        for ((rid, pkg) in listOf("r1" to "com.game", "r2" to "com.video")) {
            // Labels are the package names without com., so the rows read game and video.
            childSet("devices/$id/requests/$rid", JSONObject().put("pkg", pkg).put("label", pkg.removePrefix("com."))
                .put("at", System.currentTimeMillis()).put("sessionId", "s_$rid").put("status", "pending"))
        }
        shows("아이가 ‘game’ 사용을 요청했어요")
        click("아이가 ‘game’ 사용을 요청했어요")
        click("허락")
        shows("보내는 중…")
        waitFor { stub.doc("devices/$id/requests/r1")?.optString("status") == "approved" }
        // The child's status after the answer confirms it.
        childSet("devices/$id/days/$today", JSONObject().put("day", today).put("status", JSONObject()
            .put("com.game", JSONObject().put("left", 30).put("at", System.currentTimeMillis() + 1))), merge = true)
        shows("아이 폰에 적용됐어요")
        // Approving from the UI wrote a 30-minute daily rule for the app.
        assertEquals(30, device { it.optJSONObject("rules")?.has("com.game") == true }.getJSONObject("rules").getJSONObject("com.game").getInt("dailyMinutes"))
        click("아이가 ‘video’ 사용을 요청했어요")
        click("거절")
        waitFor { stub.doc("devices/$id/requests/r2")?.optString("status") == "denied" }
        // Answered requests leave the list, so no request row remains.
        gone("사용을 요청했어요")
    }

    @Test fun setsUnlockPassword() {
        open()
        click("비밀번호 설정")
        type("비밀번호", "2580")
        confirm("저장")
        // The typed digits are not what is stored; the field holds a 64-character value.
        device { it.optString("unlockPasswordHash").length == 64 }
        shows("설정됨")
    }

    @Test fun reissuesPairingCode() {
        open()
        click("재페어링")
        confirm("새 코드 만들기")
        shows("연결 코드")
        val code = device { it.has("pairingCode") }.getString("pairingCode")
        shows(code)
    }

    @Test fun issuesShareCode() {
        open()
        click("공유")
        shows("까지 유효 · 한 번만 쓸 수 있어요")
        // An empty substring matches every node with text. The share code is the only
        // eight-character text of upper-case letters and digits.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        val code = texts.single { it.matches(Regex("[A-Z0-9]{8}")) }
        assertEquals(id, stub.doc("shareCodes/$code")!!.getString("deviceId"))
    }

    @Test fun setsPrivateDns() {
        open()
        click("개인 DNS 정하기")
        click("주소 지정")
        type("dns.example.com", "dns.family.example")
        confirm("저장")
        device { it.optString("dnsMode") == "hostname" && it.optString("dnsHost") == "dns.family.example" }
    }

    @Test fun addsAndRemovesBlockedSite() {
        open()
        // The second '+ 추가' opens the blocked-site form.
        rule.onAllNodesWithText("+ 추가")[1].performClick()
        type("example.com", "game.example")
        confirm("저장")
        device { it.optJSONArray("blockedSites")?.length() == 1 }
        // Blocking a site adds a line to the change log.
        shows("사이트 차단 추가 — ‘game.example’")
        click("해제")
        device { it.getJSONArray("blockedSites").length() == 0 }
    }

    @Test fun turnsSettingsProtectionOn() {
        // The device starts with a password hash already stored.
        open(JSONObject().put("unlockPasswordHash", "0".repeat(64)))
        click("보호 켜기")
        device { it.optBoolean("protectSettings") }
    }

    @Test fun setsContinuousUseAndShowsIt() {
        open(JSONObject().put("continuousMinutes", 25))
        // The child's reported continuous minutes are shown as they are.
        shows("지금 연속 사용 25분")
        type("예: 60", "50")
        click("저장")
        // Saving also writes a 30-minute break, which the test never typed.
        device { it.optInt("maxContinuousMinutes") == 50 && it.optInt("breakMinutes") == 30 }
    }

    @Test fun showsWeekAndMonthStatistics() {
        open()
        val c = Calendar.getInstance()
        childSet("devices/$id/days/$today", JSONObject().put("day", today).put("usage", JSONObject().put("com.game", 90)))
        shows("이번 주 (")
        rule.onNodeWithText("월간").performClick()
        // Calendar.MONTH counts from 0, so the label adds one.
        shows("이번 달 (${c.get(Calendar.MONTH) + 1}월)")
        // 90 minutes of Game today reads as 1 hour 30 minutes.
        shows("1시간 30분")
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun asksOutdatedChildAppToUpdate() {
        // 0.15.20 is below the 0.15.34 the DNS feature needs, so the screen offers an update
        // notice instead of the form.
        open(JSONObject().put("appVersion", "0.15.20"))
        click("개인 DNS 정하기")
        shows("‘개인 DNS’ 기능은 아이 앱 v0.15.34 이상에서 쓸 수 있어요")
        // The button's whole label fits on its line (measured with real fonts).
        val layout = ArrayList<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the button label's layout.
        rule.onAllNodes(hasText("업데이트 알림 보내기")).onLast().fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertFalse(layout.single().multiParagraph.didExceedMaxLines)
        confirm("업데이트 알림 보내기")
        // The request names 0.15.40, while the device reports 0.15.20, and it carries a send time.
        assertEquals("0.15.40", device { it.has("updateRequest") }.getJSONObject("updateRequest").getString("version"))
        assertTrue(stub.doc("devices/$id")!!.getJSONObject("updateRequest").getLong("at") > 0)
    }
}
