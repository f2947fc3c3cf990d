/*
 * Checks view-model rules without any UI: AuthViewModel's error texts and DeviceDetailViewModel's
 * grant states and notices. It also covers how DeviceDetailViewModel picks the rest to show, and
 * its local overlay for writes made while the backend is away. Setting stub.away makes the backend
 * unreachable until it is set back. The device tests cancel the view model's scope at their end so
 * its collectors stop.
 */
package com.milaria.parent.ui

import androidx.lifecycle.viewModelScope
import com.milaria.StubTest
import com.milaria.parent.data.DeviceRepository
import com.milaria.parent.ui.DeviceDetailViewModel.GrantState
import com.milaria.store.LkCore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest : StubTest() {
    /**
     * Signs up a fresh parent and returns the id of a new device.
     */
    private fun newDevice(): String {
        signUp()
        return runBlocking { DeviceRepository().createDeviceWithPairingCode("Mina") }.deviceId
    }
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Writes today's status for one key, with 30 minutes left and a report time of at. A report
     * newer than a grant's appliedAt confirms that grant, as the next test shows.
     */
    private fun status(id: String, key: String, at: Long) = childSet("devices/$id/days/$today", JSONObject()
        .put("day", today).put("status", JSONObject().put(key, JSONObject().put("left", 30).put("at", at))), merge = true)

    @Test fun authErrorTextsTellNetworkFromRefusal() {
        // nanoTime keeps the address unique across runs.
        val email = "a${System.nanoTime()}@test.example"
        call("/auth/signup", JSONObject().put("email", email).put("password", "secret1"))
        val vm = AuthViewModel()
        vm.signIn(email, "wrong!!")
        assertEquals("비밀번호가 맞지 않아요", vm.state.awaitFirst { !it.loading && it.error != null }.error)
        stub.away = true
        vm.signIn(email, "secret1")
        // With the stub away, the same call gives the network text instead of a refusal.
        assertEquals("인터넷 연결을 확인해 주세요", vm.state.awaitFirst { !it.loading && it.error != null }.error)
        stub.away = false
        vm.signIn(email, "secret1")
        assertTrue(vm.state.awaitFirst { it.signedIn }.error == null)
    }

    @Test fun grantStatesPendingToastAndTakeBackNotice() {
        val id = newDevice()
        val vm = DeviceDetailViewModel(id)
        vm.grantTime("com.game", "Game", 10)
        // The state is SENDING, with 10 minutes pending, as soon as grantTime is called.
        assertEquals(GrantState.SENDING, vm.grantWait.awaitFirst { it.isNotEmpty() }["com.game"])
        assertEquals(10, vm.pendingGrant.awaitFirst { it.isNotEmpty() }["com.game"])

        // The child applies it and reports a status after it.
        val doc = DeviceRepository().observeTodayGrantDocs(id).awaitFirst { it.isNotEmpty() }.single()
        val applied = System.currentTimeMillis()
        childSet("devices/$id/grants/${doc.id}", JSONObject().put("appliedAt", applied), merge = true)
        // A status one millisecond after appliedAt confirms the grant: DONE, nothing pending, and
        // the applied toast.
        status(id, "com.game", applied + 1)
        vm.grantWait.awaitFirst { it["com.game"] == GrantState.DONE }
        vm.pendingGrant.awaitFirst { it.isEmpty() }
        assertTrue(vm.grantToast.awaitFirst { it != null }!!.text.startsWith("‘Game’ 10분 추가 · 아이 폰에 적용됐어요"))

        // Sent long ago and never applied.
        childSet("devices/$id/grants/old", JSONObject().put("key", "com.video").put("label", "Video").put("minutes", 5)
            .put("at", System.currentTimeMillis() - 11_000).put("day", today))
        // Sent 11 seconds ago and never applied, this grant is marked NO_ANSWER.
        assertEquals(GrantState.NO_ANSWER, vm.grantWait.awaitFirst { "com.video" in it }["com.video"])

        // Taking back 10 when only 3 were left.
        childSet("devices/$id/grants/take", JSONObject().put("key", "com.game").put("label", "Game").put("minutes", -10)
            .put("at", System.currentTimeMillis()).put("day", today).put("appliedAt", System.currentTimeMillis()).put("taken", 3))
        // The child took back only 3 of the 10 minutes, and the notice says so.
        assertEquals("‘Game’에 남은 추가 시간이 3분뿐이라 3분만 회수했어요.", vm.takeNotice.awaitFirst { it != null })
        vm.viewModelScope.cancel()
    }

    @Test fun restIsTheOneThatEndsLastUntilCleared() {
        val id = newDevice()
        val vm = DeviceDetailViewModel(id)
        val now = System.currentTimeMillis()
        // An auto rest running from a minute ago until five minutes from now.
        childSet("devices/$id", JSONObject().put("rest", JSONObject().put("from", now - 60_000).put("until", now + 5 * 60_000)
            .put("source", "auto")), merge = true)
        assertEquals("auto", vm.rest.awaitFirst { it != null }!!.source)

        // A 20-minute parent rest ends later, so it replaces the auto one.
        runBlocking { DeviceRepository().startRest(id, 20) }
        assertEquals("부모가 준 쉬는 시간", vm.rest.awaitFirst { it?.source == "parent" }!!.sourceText)

        val c = Calendar.getInstance()
        // Minutes since midnight, minus one, wrapped into 0..1439; at 00:00 this gives 1439. The
        // schedule began a minute ago and runs 120 minutes, so it ends after the parent rest.
        val startMin = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 1439) % 1440
        childSet("devices/$id", JSONObject().put("restSchedules", JSONArray().put(JSONObject().put("id", "s")
            .put("days", JSONArray(listOf(1, 2, 3, 4, 5, 6, 7))).put("startMin", startMin).put("minutes", 120))), merge = true)
        vm.rest.awaitFirst { it?.source == "schedule" }

        vm.clearRest()
        vm.rest.awaitFirst { it == null }
        vm.viewModelScope.cancel()
    }

    @Test fun detailShowsTheOverlayUntilTheServerDoes() {
        val id = newDevice()
        childSet("devices/$id", JSONObject().put("rules", JSONObject().put("com.game", JSONObject().put("mode", "limited")
            .put("dailyMinutes", 30))).put("favorites", JSONObject().put("com.chat", true))
            .put("groups", JSONObject().put("g1", JSONObject().put("name", "Games").put("mode", "block"))), merge = true)
        val vm = DeviceDetailViewModel(id)
        vm.detail.awaitFirst { it != null && it.groups.isNotEmpty() }

        stub.away = true
        // These three writes cannot reach the server, yet the detail shows them at once.
        vm.setRule("com.game", "block")
        vm.setFavorite("com.chat", false)
        vm.deleteGroup("g1", emptyList())
        vm.detail.awaitFirst { it!!.rules["com.game"]?.mode == "block" && it.favorites.isEmpty() && it.groups.isEmpty() }

        // Back: the kept writes reach the server, and what it shows leaves the overlay.
        stub.away = false
        LkCore.Realtime.reconnect()
        // The overlay empties once the server reflects every kept write.
        until { vm._local.value == DeviceDetailViewModel.Local() }
        val server = vm.detail.value!!
        // The block rule carries no daily minutes.
        assertEquals("block" to null, server.rules["com.game"]!!.let { it.mode to it.dailyMinutes })
        assertTrue(server.favorites.isEmpty() && server.groups.isEmpty())
        vm.viewModelScope.cancel()
    }
}
