/*
 * Tests the parent app's self-update. UpdateChecker compares the parent entry of version.json with
 * the installed version, ParentUpdater downloads the APK and installs it through the package
 * installer, and ParentUpdateReceiver handles install statuses and package replacement. Before
 * each test a success status brings the updater back to Idle, and every ParentUpdater state is
 * collected into seen on an IO coroutine. restore puts back the stub files a test changed.
 */
package com.milaria.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import com.milaria.StubTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest : StubTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is made, before any test changes the stub's files.
     */
    private val version = stub.files.getValue("version.json")
    private val apk = stub.files.getValue("app-parent.apk")
    private val seen = ArrayList<ParentUpdater.State>()
    private val watch = CoroutineScope(Dispatchers.IO)

    @Before fun watchState() {
        // A success status sets the state back to Idle, as installStatusesReachTheUpdater shows,
        // so no earlier test's state carries over.
        ParentUpdater.onStatus(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // seen is written on an IO thread and read by the test, so both sides lock on it.
        watch.launch { ParentUpdater.state.collect { synchronized(seen) { seen.add(it) } } }
    }

    @After fun restore() {
        watch.cancel()
        stub.files["version.json"] = version
        stub.files["app-parent.apk"] = apk
    }

    private fun offer(parent: String) {
        stub.files["version.json"] = JSONObject(String(version)).put("parent", parent).toString().toByteArray()
    }

    /**
     * Waits for a Failed state; only tests that expect a failure call this.
     */
    private fun settled(): ParentUpdater.State {
        until { ParentUpdater.state.value is ParentUpdater.State.Failed }
        return ParentUpdater.state.value
    }

    @Test fun newerVersionShowsTheDialogAndLaterSnoozesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        offer("0.16.1")
        UpdateChecker.check(activity, force = true)
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("v0.16.1 · 지금 설치하면 앱 안에서 바로 업데이트돼요.", shadowOf(dialog).message.toString())
        // The negative button postpones the update. The second forced check still sets available
        // to 0.16.1 but shows no dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        ShadowAlertDialog.reset()
        UpdateChecker.check(activity, force = true)
        until { UpdateChecker.available.value == "0.16.1" }
        // The sleep and idle give a dialog time to appear before the test asserts that none did.
        Thread.sleep(300); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun sameOrOlderVersionShowsNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 0.15.9 counts as older than 0.15.81, so parts are compared as numbers (9 < 81), not as
        // strings.
        for (v in listOf("0.15.81", "0.15.9")) {
            offer(v)
            assertNull(runBlocking { UpdateChecker.checkNow(app) }.getOrThrow())
            UpdateChecker.check(activity, force = true)
        }
        Thread.sleep(500); idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun checkNowFailsWhenTheServerIsAway() {
        // With the stub away, checkNow returns a failed Result instead of throwing.
        stub.away = true
        try { assertTrue(runBlocking { UpdateChecker.checkNow(app) }.isFailure) } finally { stub.away = false }
    }

    @Test fun downloadsWithProgressOrFailsWithoutTheFile() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // With the file gone the download fails as 404. reset then lets a second start download
        // fully, report at least one percent in 1..100 and stop at NeedPermission.
        stub.files.remove("app-parent.apk")
        ParentUpdater.start(app)
        assertEquals(ParentUpdater.State.Failed("서버 응답 404"), settled())
        ParentUpdater.reset()
        stub.files["app-parent.apk"] = apk
        ParentUpdater.start(app)
        until { ParentUpdater.state.value == ParentUpdater.State.NeedPermission }
        assertTrue(synchronized(seen) { seen.any { it is ParentUpdater.State.Downloading && it.percent in 1..100 } })
    }

    @Test fun refusesAnotherAppsPackage() {
        // Another app's APK served under the parent's name must be refused.
        stub.files["app-parent.apk"] = stub.files.getValue("other-app.apk")
        ParentUpdater.start(app)
        assertEquals(ParentUpdater.State.Failed("다른 앱 파일이에요"), settled())
    }

    @Test fun asksForInstallPermissionThenCommitsTheSession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        ParentUpdater.start(app)
        // Waits for both the NeedPermission state and the settings screen it opens.
        until { ParentUpdater.state.value == ParentUpdater.State.NeedPermission && shadowOf(app).peekNextStartedActivity() != null }
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        // The settings screen is opened for this package only.
        assertEquals("package:${app.packageName}", asked.dataString)

        // Allowed: the updater, polling each second, brings the app forward and commits the session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // This host's installer answers a commit at once, with no status, through ParentUpdateReceiver.
        until {
            // idleFor moves the looper clock forward, so the updater's once-a-second check runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            synchronized(seen) { ParentUpdater.State.Installing in seen } && ParentUpdater.state.value is ParentUpdater.State.Failed
        }
        // Exactly one installer session is made.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun installStatusesReachTheUpdater() {
        fun status(code: Int, extra: Intent.() -> Unit = {}) = ParentUpdateReceiver().onReceive(app,
            Intent(ParentUpdater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extra))
        // A failure's text carries its code (STATUS_FAILURE is 1) and the installer's message.
        status(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space") }
        assertEquals(ParentUpdater.State.Failed("설치하지 못했어요 (1, no space)"), ParentUpdater.state.value)
        status(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(ParentUpdater.State.Idle, ParentUpdater.state.value)
        status(PackageInstaller.STATUS_FAILURE)
        status(PackageInstaller.STATUS_SUCCESS)
        assertEquals(ParentUpdater.State.Idle, ParentUpdater.state.value)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // For a pending user action, the confirm intent the installer supplies is started.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test fun relaunchesAfterAnUpdateOnlyWithinTenMinutes() {
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        fun updatedAfter(minutes: Long) {
            // started_at is set that many minutes in the past; commit writes it at once, before
            // the receiver reads it.
            app.getSharedPreferences("parent_update", Context.MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis() - minutes * 60_000).commit()
            ParentUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        }
        // After 11 minutes: no relaunch and no notification. After 3: MainActivity restarts and a
        // notification names the new version.
        updatedAfter(11)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, nm.allNotifications.size)
        updatedAfter(3)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("부모앱을 v0.15.81 로 업데이트했어요", nm.allNotifications.single().extras.getString("android.title"))
    }
}
