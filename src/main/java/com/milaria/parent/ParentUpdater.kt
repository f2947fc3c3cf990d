/*
 * Downloads a fresh APK for this same app, checks that it parses and carries this app's package
 * name, and installs it through a PackageInstaller session. Work moves from an IO coroutine
 * (download and check) to the main-thread handler (permission check and polling) to a plain thread
 * (session write and commit). The install result then comes back through onStatus. Every step
 * reports through one shared state flow. A timestamp written just before the session and read by
 * onUpdated ties a later relaunch to an install this code started.
 */
package com.milaria.parent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Downloads the parent-app APK from the update server and hands it to the
// platform installer through a PackageInstaller session. If the app may not
// yet install packages, the user is first sent to the "Allow from this source"
// screen for this app; once that is granted the app is brought back forward
// and the install starts.
object ParentUpdater {

    /** The APK; the system property `milaria.apk` points it elsewhere. */
    private val APK_URL = System.getProperty("milaria.apk") ?: "https://updates.example/files/app-parent.apk"

    /**
     * Idle and Failed are the only states from which start proceeds; Downloading, NeedPermission
     * and Installing block it.
     */
    sealed interface State {
        object Idle : State
        data class Downloading(val percent: Int) : State
        object NeedPermission : State
        object Installing : State
        data class Failed(val why: String) : State
    }

    /**
     * Written from the IO coroutine, the main handler and the installer thread alike;
     * MutableStateFlow value writes are thread-safe.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Permission checks, polling and the installer handoff are posted here, so they run on the
     * main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Only a failure is cleared, so calling this during a download or install leaves that run's
     * state alone.
     */
    fun reset() {
        if (_state.value is State.Failed) _state.value = State.Idle
    }

    fun start(context: Context) {
        val app = context.applicationContext
        if (_state.value is State.Downloading || _state.value is State.Installing ||
            _state.value is State.NeedPermission
        ) return
        // Set before the coroutine launches, so a second start call made right away hits the guard
        // above and returns.
        _state.value = State.Downloading(0)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dir = File(app.cacheDir, "update").apply { mkdirs() }
                val apk = File(dir, "milaria-parent.apk")
                // The millisecond query parameter makes each request URL distinct, so a cache
                // along the way cannot serve an older copy.
                download("$APK_URL?t=${System.currentTimeMillis()}", apk)
                // Returns null when the file cannot be parsed as a package, which ends in Failed.
                val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)
                    ?: throw IllegalStateException("내려받은 파일이 올바르지 않아요")
                // The APK must declare this app's own package name; any other package is rejected
                // before installing.
                if (info.packageName != app.packageName)
                    throw IllegalStateException("다른 앱 파일이에요")
                // Handed to the main thread because install starts activities and schedules polls
                // on the main handler.
                main.post { install(app, apk) }
            } catch (e: Exception) {
                // Catches download, parse and name-check failures alike, using a fixed message
                // when the exception has none.
                _state.value = State.Failed(e.localizedMessage ?: "내려받지 못했어요")
            }
        }
    }

    private fun download(url: String, out: File) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            useCaches = false
        }
        try {
            // Any code other than 200 fails, including 206 or 304.
            if (conn.responseCode != 200)
                throw IllegalStateException("서버 응답 ${conn.responseCode}")
            // This is -1 when the server sends no length; progress then stays at 0 until the
            // download ends.
            val total = conn.contentLengthLong
            val tmp = File("${out.path}.part")
            conn.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Long arithmetic keeps done * 100 from overflowing; for example
                            // 3,276,800 of 10,000,000 bytes gives 32.
                            val pct = (done * 100 / total).toInt()
                            // Only changed percentages are emitted, so at most 101 updates reach
                            // the flow.
                            if (pct != lastPct) {
                                lastPct = pct
                                _state.value = State.Downloading(pct)
                            }
                        }
                    }
                }
            }
            // Bytes go to a .part file first; if renaming it over the target fails, the old target
            // is deleted and the rename is tried once more.
            if (!tmp.renameTo(out)) {
                out.delete()
                tmp.renameTo(out)
            }
        } finally {
            // Runs on success and on every thrown error.
            conn.disconnect()
        }
    }

    private fun install(app: Context, f: File) {
        if (!app.packageManager.canRequestPackageInstalls()) {
            // Send them to the exact "Allow from this source" toggle for our app.
            _state.value = State.NeedPermission
            // NEW_TASK is needed to start an activity from the application context; NO_HISTORY and
            // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and recents.
            val opened = runCatching {
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.packageName)
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    )
                )
            }.isSuccess
            // State moves from NeedPermission to Failed only when the settings screen could not be
            // started.
            if (!opened) {
                _state.value = State.Failed("설치 허용 화면을 열지 못했어요")
                return
            }
            // Once the toggle flips, come back forward and carry on.
            val deadline = System.currentTimeMillis() + 180_000
            main.postDelayed({ installPoll(app, deadline, f) }, 1_000)
            return
        }
        launchInstaller(app, f)
    }

    // Checks once a second whether installs were allowed, until the deadline passes.
    private fun installPoll(context: Context, deadline: Long, file: File) {
        // Once allowed, MainActivity is brought forward (failure to do so is ignored) and the
        // session starts 600 ms later.
        if (context.packageManager.canRequestPackageInstalls()) {
            runCatching {
                context.startActivity(
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                )
            }
            main.postDelayed({ launchInstaller(context, file) }, 600)
            return
        }
        // The deadline is checked only after the permission, so a grant seen on the last poll
        // still installs; until then the state stays NeedPermission.
        if (System.currentTimeMillis() > deadline) {
            _state.value = State.Failed("설치 허용이 켜지지 않았어요")
            return
        }
        main.postDelayed({ installPoll(context, deadline, file) }, 1_000)
    }

    // Post-update relaunch. Only runs if the install was started by this
    // updater within the last ten minutes (the "started_at" stamp); the stamp
    // is cleared either way.
    fun onUpdated(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("parent_update", Context.MODE_PRIVATE)
        // With no stamp the default 0 makes the elapsed time huge, so the method returns without
        // relaunching.
        val started = prefs.getLong("started_at", 0)
        // The stamp is removed before the age check, so each stamp is used at most once.
        prefs.edit().remove("started_at").apply()
        // 10 * 60,000 ms is ten minutes; a stamp from 11 minutes ago returns here.
        if (System.currentTimeMillis() - started > 10 * 60_000) return

        val intent = Intent(app, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        runCatching { app.startActivity(intent) }

        // Also post a notification that opens the app when tapped.
        runCatching {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists is allowed, so this can run after every
            // update.
            nm.createNotificationChannel(
                NotificationChannel(
                    "milaria_parent_update", "앱 업데이트",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            // A missing or unreadable versionName becomes an empty string in the title.
            val v = runCatching {
                app.packageManager.getPackageInfo(app.packageName, 0).versionName
            }.getOrNull() ?: ""
            // Wraps the same relaunch intent; FLAG_IMMUTABLE keeps the tap intent unchanged.
            val tap = PendingIntent.getActivity(
                app, 7701, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // A fixed id means a later update notification replaces an earlier one.
            nm.notify(
                7700,
                NotificationCompat
                    .Builder(app, "milaria_parent_update")
                    .setContentTitle("부모앱을 v$v 로 업데이트했어요")
                    .setContentText("눌러서 열기")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .build()
            )
        }
    }

    // Streams the downloaded APK into a PackageInstaller session and commits it;
    // the result is delivered to ParentUpdateReceiver.
    private fun launchInstaller(app: Context, f: File) {
        // Set on the main thread before the worker starts, so start stays blocked during the
        // session work.
        _state.value = State.Installing
        // Mark when the handoff began, so onUpdated knows the update came from here.
        app.getSharedPreferences("parent_update", Context.MODE_PRIVATE).edit()
            .putLong("started_at", System.currentTimeMillis())
            .apply()
        // The session work runs off the main thread.
        Thread {
            runCatching {
                val pi = app.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                )
                params.setAppPackageName(app.packageName)
                if (Build.VERSION.SDK_INT >= 33)
                    // PACKAGE_SOURCE_STORE exists from API 33 and is only set there.
                    params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
                if (Build.VERSION.SDK_INT >= 31)
                    // Asks to skip confirmation on API 31 and above; if the platform still wants
                    // the user, onStatus receives STATUS_PENDING_USER_ACTION.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                val id = pi.createSession(params)
                // use closes the session after commit, or after any failure inside.
                pi.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, f.length()).use { out ->
                        f.inputStream().use { it.copyTo(out) }
                        // Flushes the written bytes to storage before the session is committed.
                        session.fsync(out)
                    }
                    var flags = PendingIntent.FLAG_UPDATE_CURRENT
                    // On API 31 and above FLAG_MUTABLE lets the installer add its status extras to
                    // the broadcast.
                    if (Build.VERSION.SDK_INT >= 31) flags = flags or PendingIntent.FLAG_MUTABLE
                    // The session id as request code gives each session its own PendingIntent;
                    // setClassName sends it to one named receiver.
                    val pending = PendingIntent.getBroadcast(
                        app, id,
                        Intent(ACTION_STATUS).setClassName(app, "com.milaria.parent.ParentUpdateReceiver"),
                        flags,
                    )
                    session.commit(pending.intentSender)
                }
            }.onFailure {
                // Any failure in building, writing or committing the session ends in Failed, set
                // from this worker thread.
                _state.value = State.Failed("설치를 시작하지 못했어요")
            }
        }.start()
    }

    const val ACTION_STATUS = "com.milaria.parent.UPDATE_INSTALL_STATUS"

    // Delivered by ParentUpdateReceiver once the session settles.
    fun onStatus(context: Context, intent: Intent) {
        val app = context.applicationContext
        // A missing status extra reads as -999 and falls to the failure branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // If no confirmation intent is attached, nothing changes and the state stays
                // Installing.
                if (confirm != null) {
                    runCatching {
                        // NEW_TASK is required because the confirmation screen starts from the
                        // application context.
                        app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { _state.value = State.Failed("설치 확인 화면을 열지 못했어요") }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> _state.value = State.Idle
            // An aborted install goes back to Idle, so start can be called again.
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                // The install was aborted; not reported as an error.
                _state.value = State.Idle
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // Status 1 with message "x" gives "(1, x)"; without a message it gives "(1)".
                _state.value = State.Failed("설치하지 못했어요 (${status}${msg?.let { ", $it" } ?: ""})")
            }
        }
    }
}
