/*
 * Drives MainActivity end to end against the stub: sign-in and sign-up, the device list, pairing
 * and sharing, settings, push handling and moving an older sign-in over. Each test sets the
 * session with signUp or signedOut before launch, and the first screen then follows LkAuth's
 * current user. launch grants POST_NOTIFICATIONS unless told not to, and without that grant the
 * permission screen comes first. Screens are found by the Korean texts they show, and the stub is
 * read directly to check what the app wrote.
 */
package com.milaria.parent

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.milaria.ComposeScreenTest
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.service.PushWakeService
import com.milaria.parent.ui.LkTheme
import com.milaria.store.FirebaseFirestore
import com.milaria.store.LkAuth
import com.milaria.store.LkCore
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StartTest : ComposeScreenTest() {
    /**
     * An empty rule, because ActivityScenario in launch starts the activity, not the rule.
     */
    @get:Rule override val rule = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * scenario stays null in tests that never launch.
     */
    @After fun close() { scenario?.close() }

    /** Starts MainActivity as the launcher does (or with the given intent). */
    private fun launch(intent: Intent? = null, notifications: Boolean = true) {
        if (notifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    /**
     * index counts text fields in composition order; on the sign-in form 0 is the email and 1 the
     * password.
     */
    private fun typeInto(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)
    /**
     * Signs out only when there is a user, because a session can carry over between tests.
     */
    private fun signedOut() { if (LkAuth.currentUser != null) LkAuth.signOut() }
    /**
     * nanoTime makes each address unique on the shared stub.
     */
    private fun newEmail() = "p${System.nanoTime()}@test.example"

    private fun signInWithForm(email: String, password: String, button: String) {
        typeInto(0, email); typeInto(1, password)
        click(button)
    }

    @Test fun firstLaunchShowsSignIn() {
        signedOut()
        launch()
        shows("MilaRia 부모")
        shows("계정 없이 시작하기")
    }

    @Test fun signsUp() {
        signedOut()
        launch()
        val email = newEmail()
        signInWithForm(email, "secret1", "가입하기")
        shows("내 아이 기기")
        assertEquals(email, LkAuth.currentUser!!.email)
    }

    @Test fun signsInAndTellsAWrongPassword() {
        signedOut()
        val email = newEmail()
        // The account is made directly on the stub, so the app only goes through sign-in.
        call("/auth/signup", JSONObject().put("email", email).put("password", "secret1"))
        launch()
        signInWithForm(email, "wrong!!", "로그인")
        shows("비밀번호가 맞지 않아요")
        // Replacement, not input, so the wrong password isn't left in front of the right one.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret1")
        click("로그인")
        shows("내 아이 기기")
    }

    @Test fun startsWithoutAnAccount() {
        signedOut()
        launch()
        click("계정 없이 시작하기")
        shows("내 아이 기기")
        assertTrue(LkAuth.currentUser!!.isAnonymous)
    }

    @Test fun signsOut() {
        signUp()
        val token = LkAuth.token
        launch()
        // The store's I/O threads are busy, so the logout runs after sign-out has cleared the session.
        val busy = CountDownLatch(1)
        // Each of the four tasks holds an io thread, blocked on the latch until countDown.
        repeat(4) { LkCore.io.execute { busy.await() } }
        click("로그아웃")
        // The latch is released only after the click, so sign-out clears the local session before
        // the queued logout reaches the server.
        busy.countDown()
        shows("계정 없이 시작하기")
        assertNull(LkAuth.currentUser)
        // The server no longer takes the token that was signed in.
        waitFor { call("/db/get", JSONObject().put("path", "x/y"), token).optString("code") == "unauthenticated" }
    }

    @Test fun keptSessionStartsSignedIn() {
        signUp()
        launch()
        shows("내 아이 기기")
    }

    @Test fun permissionScreenAsksThenGoesOn() {
        signUp()
        launch(notifications = false)
        shows("알림을 켜 주세요")
        click("알림 허용하기")
        scenario!!.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            // The screen asks for exactly one permission, POST_NOTIFICATIONS.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            // Answering denied still moves on to the device list.
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        shows("내 아이 기기")
    }

    @Test fun permissionScreenCanBeSkipped() {
        signUp()
        launch(notifications = false)
        click("나중에 할게요")
        shows("내 아이 기기")
    }

    @Test fun deviceListIsLive() {
        val uid = signUp()
        launch()
        shows("아직 연결한 기기가 없어요")
        // Written as the child's client; parents holds uid so the device belongs to this user, and
        // a lastSeenAt of now shows as 연결됨.
        childSet("devices/d-live", JSONObject().put("childName", "Joon").put("ownerUid", uid).put("parents", JSONArray().put(uid))
            .put("status", "paired").put("model", "Galaxy").put("lastSeenAt", System.currentTimeMillis()))
        shows("Galaxy · 연결됨")
        // The day document is keyed by today's date as yyyy-MM-dd in the default time zone, and
        // its usage of 25 appears as 오늘 25분 사용.
        childSet("devices/d-live/days/${java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())}",
            JSONObject().put("usage", JSONObject().put("com.game", 25)))
        shows("오늘 25분 사용")
    }

    @Test fun addsDeviceWithItsCode() {
        signUp()
        launch()
        click("기기 추가")
        typeInto(0, "Mina")
        confirm("코드 만들기")
        shows("연결 코드")
        // The code on screen is compared with pairingCode as the server stored it, found through
        // the device the repository reports.
        val devices = DeviceRepository().observeDevices().awaitFirst { it.isNotEmpty() }
        val code = stub.doc("devices/${devices.single().id}")!!.getString("pairingCode")
        shows(code)
        click("확인")
        shows("Mina")
    }

    @Test fun claimsSharedDeviceAndRefusesABadCode() {
        signUp()
        // The first account makes the device and issues the share code; the second signUp switches
        // to another user who claims it.
        val id = runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }.deviceId
        val code = runBlocking { DeviceRepository().issueShareCode(id) }.code
        signUp()
        launch()
        click("공유받기")
        typeInto(0, "ZZZZ9999")
        confirm("등록")
        shows("없는 공유 코드예요")
        click("공유받기")
        // Lowercase input still matches, so code entry ignores case.
        typeInto(0, code.lowercase())
        confirm("등록")
        shows("‘Mina’ 기기가 내 목록에 추가됐어요.")
        shows("공유받음")
    }

    @Test fun deletesDevice() {
        signUp()
        val id = runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }.deviceId
        launch()
        shows("Mina")
        click("삭제")
        confirm("삭제")
        gone("Mina")
        // Checks that the server document is removed, not only the row.
        waitFor { stub.doc("devices/$id") == null }
    }

    @Test fun opensDevice() {
        signUp()
        runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }
        launch()
        click("Mina")
        shows("쉬는 시간")
        click("‹")
        shows("내 아이 기기")
    }

    @Test fun pushNamingADeviceOpensIt() {
        signUp()
        val id = runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }.deviceId
        // EXTRA_DEVICE_ID opens that device straight away. After going back and recreating the
        // activity, the list stays and the device screen does not open again.
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEVICE_ID, id))
        shows("쉬는 시간")
        click("‹")
        shows("내 아이 기기")
        scenario!!.recreate()
        shows("내 아이 기기")
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("쉬는 시간").fetchSemanticsNodes().isEmpty())
    }

    @Test fun switchesDarkMode() {
        signUp()
        launch()
        click("끔")
        shows("어두운 모드: 끔")
        assertEquals("off", LkTheme.mode)
        // The choice persists under key mode in the milaria_theme preferences.
        assertEquals("off", app.getSharedPreferences("milaria_theme", 0).getString("mode", null))
    }

    @Test fun changesPassword() {
        signUp()
        val email = LkAuth.currentUser!!.email!!
        launch()
        click("비밀번호 바꾸기")
        typeInto(0, "secret1"); typeInto(1, "secret22")
        confirm("바꾸기")
        shows("비밀번호를 바꿨어요")
        // Logging in over HTTP with the new password must give the same uid.
        assertEquals(LkAuth.currentUser!!.uid, call("/auth/login", JSONObject().put("email", email).put("password", "secret22")).getString("uid"))
    }

    @Test fun checksAppVersion() {
        signUp()
        launch()
        click("업데이트 확인")
        shows("최신 버전이에요")
        // The original bytes are put back in finally so later tests see them. Raising parent to
        // 0.16.0, above the app's 0.15.81, makes an update available.
        val file = stub.files.getValue("version.json")
        try {
            stub.files["version.json"] = JSONObject(String(file)).put("parent", "0.16.0").toString().toByteArray()
            click("업데이트 확인")
            shows("새 버전 v0.16.0 이 있어요")
        } finally { stub.files["version.json"] = file }
    }

    @Test fun pushMessageWakesTheLiveConnection() {
        val uid = signUp()
        val service = Robolectric.buildService(PushWakeService::class.java).create().get()
        // A live snapshot means the connection is open.
        var live = false
        // A snapshot not from cache means the live connection is open. The listener is then
        // removed, and the ping count is compared from before the message to after it.
        val reg = FirebaseFirestore.getInstance().document("users/$uid").addSnapshotListener { s, _ -> if (s?.metadata?.isFromCache == false) live = true }
        waitFor { live }
        reg.remove()
        val before = stub.pings.get()
        service.onMessageReceived(RemoteMessage.Builder("parent@push").addData("deviceId", "d1").build())
        waitFor { stub.pings.get() > before }
    }

    @Test fun newPushTokenLandsInTheUser() {
        val uid = signUp()
        // The token is unique per run, so a match proves this call wrote it to the user document.
        Robolectric.buildService(PushWakeService::class.java).create().get().onNewToken("token-${System.nanoTime()}")
        waitFor { stub.doc("users/$uid")?.optString("fcmToken")?.startsWith("token-") == true }
    }

    @Test fun parentAppWritesItsVersion() {
        val uid = signUp()
        (app as ParentApp).onCreate()
        waitFor { stub.doc("users/$uid")?.optJSONObject("parentApp")?.optString("version") == "0.15.81" }
    }

    @Test fun migratesTheOldSignIn() {
        signedOut()
        val oldUid = "legacy${System.nanoTime()}"
        // The session is restored in the older FirebaseAuth. onCreate must move it into LkAuth
        // with the same uid and email and then clear the old one.
        FirebaseAuth.getInstance().restoreSession(oldUid, "old@test.example")
        (app as ParentApp).onCreate()
        waitFor { LkAuth.currentUser?.uid == oldUid }
        assertEquals("old@test.example", LkAuth.currentUser!!.email)
        waitFor { FirebaseAuth.getInstance().currentUser == null }
    }
}
