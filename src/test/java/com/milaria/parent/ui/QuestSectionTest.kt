/*
 * Tests the quest part of the device screen on its own. show() renders DeviceDetailQuestsItem in a
 * LazyColumn, fed by the detail, quests and usage flows of a DeviceDetailViewModel. Quests are
 * seeded with childSet before the view model is built, and show() waits until the section and the
 * last seeded title are on screen. Tests then work the add, edit, review, reopen and delete
 * dialogs. They read the stored result back through saved(), which waits on
 * DeviceRepository.observeQuests.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.milaria.ComposeStubTest
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.data.ParentQuest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class QuestSectionTest : ComposeStubTest() {
    private lateinit var id: String
    private var vm: DeviceDetailViewModel? = null

    /**
     * Stops the view model's collectors after each test; the null-safe calls cover tests that
     * never reached show().
     */
    @After fun clear() { vm?.viewModelScope?.cancel() }
    private val repo by lazy { DeviceRepository() }

    /** A device with one app, its quests shown as the device screen shows them. */
    private fun show(vararg quests: Pair<String, JSONObject>) {
        signUp()
        id = runBlocking { repo.createDeviceWithPairingCode("Mina") }.deviceId
        // One app, Game, so every reward picker offers it.
        childSet("devices/$id", JSONObject().put("inventory", JSONArray().put(JSONObject().put("pkg", "com.game").put("label", "Game"))), merge = true)
        // put changes q and returns it. hashCode gives each id a fixed createdAt: 'q1' is 3552 and
        // 'q2' is 3553.
        for ((qid, q) in quests) childSet("devices/$id/quests/$qid", q.put("createdAt", qid.hashCode()))
        vm = DeviceDetailViewModel(id)
        val vm = vm!!
        rule.setContent {
            MilaRiaTheme {
                val detail by vm.detail.collectAsState()
                val list = vm.quests.collectAsState()
                val usage = vm.usage.collectAsState()
                // Nothing is drawn until detail has loaded.
                detail?.let { d -> LazyColumn { item { DeviceDetailQuestsItem(d, vm, list, usage).Content(this) } } }
            }
        }
        // The assign button shows the section has been drawn.
        waitFor { rule.onAllNodesWithText("숙제 내기").fetchSemanticsNodes().isNotEmpty() }
        if (quests.isNotEmpty()) waitFor { rule.onAllNodesWithText(quests.last().second.getString("title")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * An open photo quest rewarding 10 fixed minutes of Game; tests change fields with further put
     * calls.
     */
    private fun quest(title: String, status: String = "open") = JSONObject().put("title", title).put("submitType", "photo")
        .put("rewardPkg", "com.game").put("rewardLabel", "Game").put("rewardMinutes", 10).put("rewardType", "fixed").put("status", status)

    /**
     * Waits until the stored quests satisfy cond, then returns them.
     */
    private fun saved(cond: (List<ParentQuest>) -> Boolean): List<ParentQuest> = repo.observeQuests(id).awaitFirst(cond)

    private fun openForm(title: String) {
        rule.onNodeWithText("숙제 내기").performClick()
        // The title is the form's first text field.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(title)
    }

    private fun pickGame() {
        rule.onNodeWithText("그룹 또는 앱 선택").performClick()
        rule.onNodeWithText("Game").performClick()
    }

    @Test fun addsPhotoQuestWithFixedMinutes() {
        show()
        openForm("방 청소")
        rule.onNodeWithText("사진 찍기").performClick()
        pickGame()
        // The minutes field starts at 10.
        rule.onNode(hasSetTextAction() and hasText("10")).performTextReplacement("15")
        confirm("숙제 내기")
        val q = saved { it.isNotEmpty() }.single()
        assertEquals(listOf("방 청소", "photo", "com.game", 15, "fixed"), listOf(q.title, q.submitType, q.rewardPkg, q.rewardMinutes, q.rewardType))
        waitFor { rule.onAllNodesWithText("방 청소").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun addsQuizQuestWithPickedQuestions() {
        show()
        openForm("구구단")
        rule.onNodeWithText("문제 미리보기 · 고르기").performClick()
        waitFor { rule.onAllNodesWithText("7 + 8 = ?").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("7 + 8 = ?").performClick()
        rule.onNodeWithText("6 × 7 = ?").performClick()
        rule.onNodeWithText("다 골랐어요 (2문제)").performClick()
        pickGame()
        rule.onNodeWithText("학년과 통과 개수를 확인해 주세요").assertExists()
        // The pass count defaults to 8, more than the two picked questions, so the test sets it to
        // 2.
        rule.onNode(hasSetTextAction() and hasText("8")).performTextReplacement("2")
        confirm("숙제 내기")
        val q = saved { it.isNotEmpty() }.single()
        // perfect_roulette and grade 3 come from the form's defaults; the test never set them.
        assertEquals(listOf("quiz", 2, "perfect_roulette", 3), listOf(q.submitType, q.passCount, q.rewardType, q.grade))
        assertEquals(listOf("7 + 8 = ?", "6 × 7 = ?"), q.questions.map { it.text })
    }

    @Test fun formRefusesMissingTitleOrRewardTarget() {
        show()
        rule.onNodeWithText("숙제 내기").performClick()
        rule.onNodeWithText("숙제 이름을 적어 주세요").assertExists()
        // The dialog's button is the last clickable match, since the section's opener shares its
        // label.
        rule.onAllNodes(hasText("숙제 내기") and hasClickAction()).onLast().assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("책 읽기")
        // With a title in place, the remaining error is the missing reward target, and sending
        // stays disabled.
        rule.onNodeWithText("보상 대상(그룹 또는 앱)을 골라 주세요").assertExists()
        rule.onAllNodes(hasText("숙제 내기") and hasClickAction()).onLast().assertIsNotEnabled()
    }

    @Test fun editsQuest() {
        val tomorrow = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 1); set(java.util.Calendar.HOUR_OF_DAY, 20) }
        show("q1" to quest("책 읽기").put("deadlineAt", tomorrow.timeInMillis).put("deadlineHour", 20))
        rule.onNodeWithText("편집").performClick()
        // A deadline tomorrow at 20 opens the editor with the tomorrow chip selected.
        rule.onNode(hasText("내일") and hasClickAction()).assertIsSelected()
        rule.onNode(hasSetTextAction() and hasText("책 읽기")).performTextReplacement("책 두 권 읽기")
        confirm("저장")
        saved { it.single().title == "책 두 권 읽기" }
    }

    @Test fun approvesAndRejectsSubmittedPhotos() {
        fun submitted(title: String, sub: String) = quest(title, "submitted").put("submission", JSONObject().put("id", sub).put("photo", "cGhvdG8="))
        show("q1" to submitted("설거지", "s1"), "q2" to submitted("빨래 개기", "s2"))
        for ((q, s) in listOf("q1" to "s1", "q2" to "s2")) {
            childSet("devices/$id/quests/$q/submissions/$s", JSONObject().put("at", 1).put("photo", "cGhvdG8=").put("status", "pending"))
        }
        // On screen 설거지 comes first, so this rejects 빨래 개기 and the next line approves 설거지.
        rule.onAllNodesWithText("반려")[1].performClick()
        rule.onAllNodesWithText("승인")[0].performClick()
        val byTitle = saved { l -> l.none { it.status == "submitted" } }.associateBy { it.title }
        assertEquals("done", byTitle.getValue("설거지").status)
        assertEquals("rejected", byTitle.getValue("빨래 개기").lastResult)
        // Rejection records the result and clears the shown photo.
        assertNull(byTitle.getValue("빨래 개기").submissionPhoto)
    }

    @Test fun reopensDoneQuest() {
        val passed = System.currentTimeMillis() - 3_600_000
        // A finished quiz whose deadline passed an hour ago, with counts that reopening must
        // reset.
        show("q1" to quest("양치하기", "done").put("submitType", "quiz").put("maxAttempts", 5).put("maxMinutes", 30)
            .put("attempts", 2).put("earnedTotal", 12).put("deadlineAt", passed).put("deadlineHour", 20))
        rule.onNodeWithText("다시 내기").performClick()
        confirm("다시 내기")
        val q = saved { it.single().status == "open" }.single()
        assertEquals(listOf(0, 0), listOf(q.attempts, q.earnedTotal))
        val next = java.util.Calendar.getInstance().apply { timeInMillis = q.deadlineAt }
        // The new deadline keeps deadlineHour 20 and falls within the next 24 hours.
        assertEquals(20, next.get(java.util.Calendar.HOUR_OF_DAY))
        assertTrue(q.deadlineAt in System.currentTimeMillis()..System.currentTimeMillis() + 86_400_000)
        // The card then shows 0 of 5 attempts and 0 of 30 minutes.
        waitFor { rule.onAllNodesWithText("도전 0/5 · 받은 시간 0/30분", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun deletesQuest() {
        show("q1" to quest("운동하기"))
        rule.onNodeWithText("삭제").performClick()
        confirm("삭제")
        saved { it.isEmpty() }
        // With no quests left, the empty message names the child.
        waitFor { rule.onAllNodesWithText("Mina에게 낸 숙제가 없어요. ‘숙제 내기’로 시작해 보세요.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun showsSubmissionHistory() {
        show("q1" to quest("수학 숙제").put("submitType", "quiz"))
        childSet("devices/$id/quests/q1/submissions/a", JSONObject().put("at", 1_700_000_000_000).put("type", "quiz")
            .put("status", "approved").put("correct", 7).put("total", 10).put("earned", 10))
        rule.onNodeWithText("기록").performClick()
        // A quiz submission reads as type, status, score and minutes earned.
        waitFor { rule.onAllNodes(hasText("문제풀이 · 승인 · 7/10 · +10분", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
