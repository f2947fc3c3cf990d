/*
 * Exercises DeviceRepository against the stub store from StubTest. Each test signs up a parent and
 * creates a device through the repository. It then mixes repository calls with childSet writes and
 * stub.doc reads to check what lands in the store. Observed lists are read with awaitFirst and a
 * condition, so a test waits for the emission it needs rather than the first one.
 */
package com.milaria.parent.data

import com.milaria.StubTest
import com.milaria.store.LkAuth
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest : StubTest() {
    /**
     * Lazy, so the repository is first built inside a test, after signUp() has run.
     */
    private val repo by lazy { DeviceRepository() }

    /**
     * Runs the suspend block to completion and returns the message of what it threw, or null if it
     * finished.
     */
    private fun refused(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun pairingAndShareCodes() {
        val owner = signUp()
        // The name is passed with spaces around it, and the next assertion expects it stored
        // trimmed.
        val pairing = runBlocking { repo.createDeviceWithPairingCode(" Mina ") }
        val device = stub.doc("devices/${pairing.deviceId}")!!
        assertEquals("Mina", device.getString("childName"))
        assertEquals(pairing.deviceId, stub.doc("pairingCodes/${pairing.code}")!!.getString("deviceId"))
        assertTrue(pairing.expiresAtMillis > System.currentTimeMillis())
        // A new pairing code replaces the old one.
        val again = runBlocking { repo.reissuePairingCode(pairing.deviceId) }
        // The old code's document is removed, so the stale code can no longer lead to this device.
        assertNull(stub.doc("pairingCodes/${pairing.code}"))
        assertEquals(again.code, stub.doc("devices/${pairing.deviceId}")!!.getString("pairingCode"))

        val share = runBlocking { repo.issueShareCode(pairing.deviceId) }
        assertEquals(8, share.code.length)
        val expired = runBlocking { repo.issueShareCode(pairing.deviceId) }
        // Backdates only this code, since 1000 ms after the epoch is long past; merge keeps its
        // deviceId.
        childSet("shareCodes/${expired.code}", JSONObject().put("expiresAt", 1000), merge = true)

        val other = signUp()
        // The claims run as the second parent. In order they give: unknown code, expired code, a
        // lower-case claim that succeeds and returns the child's name, then reuse, so codes match
        // whatever their case and work once.
        assertEquals("없는 공유 코드예요", refused { repo.claimSharedDevice("ZZZZ9999") })
        assertEquals("공유 코드가 만료됐어요", refused { repo.claimSharedDevice(expired.code) })
        assertEquals("Mina", runBlocking { repo.claimSharedDevice(share.code.lowercase()) })
        assertEquals("이미 사용한 공유 코드예요", refused { repo.claimSharedDevice(share.code) })

        val mine = repo.observeDevices().awaitFirst { it.isNotEmpty() }
        // The claimant sees exactly one device, flagged as shared with them.
        assertEquals(listOf(pairing.deviceId to true), mine.map { it.id to it.sharedWithMe })
        // Deleting takes the device off my list only; the owner keeps it.
        runBlocking { repo.deleteDevice(pairing.deviceId) }
        // The parents array is compared as JSON text, so it must be exactly [owner].
        assertEquals(JSONArray(listOf(owner)).toString(), stub.doc("devices/${pairing.deviceId}")!!.getJSONArray("parents").toString())
        // Without this, the check above would pass trivially if both sign-ups gave the same id.
        assertTrue(other != owner)
    }

    @Test fun usageAndQuizAggregation() {
        signUp()
        val id = runBlocking { repo.createDeviceWithPairingCode("Mina") }.deviceId
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = Calendar.getInstance()
        val lastWeek = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -7) }
        // Writes one day document keyed by its yyyy-MM-dd date, the same string kept in its day
        // field.
        fun day(c: Calendar, usage: JSONObject) = childSet("devices/$id/days/${fmt.format(c.time)}",
            JSONObject().put("day", fmt.format(c.time)).put("usage", usage))
        day(now, JSONObject().put("com.game", 40).put("com.video", 20))
        day(lastWeek, JSONObject().put("com.game", 20))

        childSet("devices/$id/quests/q1", JSONObject().put("submitType", "quiz").put("subject", "math")
            .put("passCount", 8).put("createdAt", 1))
        // Earned minutes follow the quest's passCount of 8: 10 minutes only at 8 or more correct.
        fun sub(n: String, at: Long, correct: Int) = childSet("devices/$id/quests/q1/submissions/$n",
            JSONObject().put("type", "quiz").put("at", at).put("correct", correct).put("total", 10).put("earned", if (correct >= 8) 10 else 0))
        sub("a", now.timeInMillis, 6)
        sub("b", now.timeInMillis + 1, 10)
        sub("c", lastWeek.timeInMillis, 8)

        val s = runBlocking { repo.loadUsageStats(id, "week") }
        assertEquals(mapOf("com.game" to 40, "com.video" to 20), s.curr)
        assertEquals(mapOf("com.game" to 20), s.prev)
        assertEquals(1, s.currDays)
        // Game went from 20 to 40, so (40 − 20) / 20 = 100%. Video has no previous value, so its
        // delta is null. The total went from 20 to 60, so (60 − 20) / 20 = 200%.
        assertEquals(100, s.deltaPercent("com.game"))
        assertNull(s.deltaPercent("com.video"))
        assertEquals(200, s.deltaPercent())
        // Only a and b fall in this week: 16 = 6 + 10 correct of 20 questions, and only b earns
        // its 10 minutes. bySubject is blanked here and checked on the next line.
        assertEquals(QuizStats(2, 1, 1, 16, 20, 10, 1), s.quiz.copy(bySubject = emptyMap()))
        assertEquals(2, s.quiz.bySubject.getValue("math").attempts)
        // Last week's c, at exactly 8 of 10, counts as passed.
        assertEquals(1, s.prevQuiz.passed)
    }

    @Test fun grantRequestAnswerAndQuestApprovalWrite() {
        signUp()
        val id = runBlocking { repo.createDeviceWithPairingCode("Mina") }.deviceId
        runBlocking { repo.grantTime(id, "com.game", "Game", 15) }
        val sent = repo.observeTodayGrantDocs(id).awaitFirst { it.isNotEmpty() }.single()
        // A fresh grant has appliedAt 0 until the child marks it applied.
        assertEquals(listOf("com.game", "Game", 15, 0L), listOf(sent.key, sent.label, sent.minutes, sent.appliedAt))
        // Plays the child applying the grant 500 ms after it was sent.
        childSet("devices/$id/grants/${sent.id}", JSONObject().put("appliedAt", sent.at + 500).put("taken", 0), merge = true)
        assertEquals(0, repo.observeTodayGrantDocs(id).awaitFirst { it.single().appliedAt > 0 }.single().taken)

        childSet("devices/$id/requests/r1", JSONObject().put("pkg", "com.game").put("label", "Game").put("at", 5)
            .put("sessionId", "s1").put("status", "pending"))
        childSet("devices/$id/requests/r2", JSONObject().put("pkg", "com.video").put("label", "Video").put("at", 6)
            .put("sessionId", "s2").put("status", "pending"))
        val requests = repo.observeRequests(id).awaitFirst { it.size == 2 }
        runBlocking {
            // Approving with a mode and minutes writes that rule; denying with nulls writes none
            // and only marks the request denied.
            repo.resolveRequest(id, requests.first { it.id == "r1" }, true, "limited", 30)
            repo.resolveRequest(id, requests.first { it.id == "r2" }, false, null, null)
        }
        val rules = stub.doc("devices/$id")!!.getJSONObject("rules")
        assertEquals("limited", rules.getJSONObject("com.game").getString("mode"))
        assertEquals(30, rules.getJSONObject("com.game").getInt("dailyMinutes"))
        assertTrue(!rules.has("com.video"))
        assertEquals("denied", stub.doc("devices/$id/requests/r2")!!.getString("status"))
        // Once both are answered, the observer lists no requests.
        repo.observeRequests(id).awaitFirst { it.isEmpty() }

        childSet("devices/$id/quests/q1", JSONObject().put("title", "Read").put("submitType", "photo")
            .put("rewardPkg", "com.game").put("rewardLabel", "Game").put("rewardMinutes", 20).put("rewardType", "fixed")
            .put("status", "submitted").put("createdAt", 1).put("submission", JSONObject().put("id", "s1").put("photo", "cGhvdG8=")))
        childSet("devices/$id/quests/q1/submissions/s1", JSONObject().put("at", 7).put("status", "pending"))
        val quest = repo.observeQuests(id).awaitFirst { it.isNotEmpty() }.single()
        // Approval closes the quest, drops its embedded submission and marks s1 approved. It also
        // sends rewardMinutes of rewardPkg as a grant.
        runBlocking { repo.approveQuest(id, quest) }
        val approved = stub.doc("devices/$id/quests/q1")!!
        assertEquals("done", approved.getString("status"))
        assertTrue(!approved.has("submission"))
        assertEquals("approved", stub.doc("devices/$id/quests/q1/submissions/s1")!!.getString("status"))
        repo.observeTodayGrantDocs(id).awaitFirst { it.any { g -> g.key == "com.game" && g.minutes == 20 } }
        assertTrue(LkAuth.currentUser != null)
    }
}
