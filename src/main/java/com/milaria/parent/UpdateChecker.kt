package com.milaria.parent

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 업데이트를 감지·알림. 서버의 version.json 의 "parent" 값을 설치된 versionName 과 비교.
 *
 * 매번 네트워크를 때리지 않도록 마지막 체크로부터 [RECHECK_MS] 미만이면 네트워크 fetch 를
 * 생략하고 캐시된 [available] 만 다시 알린다. 한번 "나중에" 를 누르면 그 버전에 대해서는
 * 재표시하지 않는다.
 */
object UpdateChecker {
    /** The version file; the system property `milaria.version` points it elsewhere. */
    private val VERSION_URL = System.getProperty("milaria.version") ?: "https://downloads.example/app/version.json"
    private const val KEY = "parent"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val RECHECK_MS = 30 * 60 * 1000L

    private val _available = MutableStateFlow<String?>(null)
    val available: StateFlow<String?> = _available

    @Volatile
    var downloadUrl: String = System.getProperty("milaria.download") ?: "https://downloads.example/app/"
        private set

    // "나중에" 를 눌러 닫은 버전 — 같은 버전에 대해서는 다시 묻지 않는다
    private var snoozed: String? = null
    private var lastCheckAt = 0L

    /** 새 버전을 확인하고, 있으면 알림 다이얼로그를 띄운다. */
    fun check(activity: Activity, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // throttle — 짧은 간격의 재호출에는 네트워크를 생략하고 캐시된 결과만 재표시
        if (!force && now - lastCheckAt < RECHECK_MS) {
            _available.value?.takeIf { it != snoozed }?.let { showDialog(activity, it) }
            return
        }
        // Stamped before the fetch, so a failed or empty fetch still suppresses network checks for
        // the next 30 minutes.
        lastCheckAt = now
        CoroutineScope(Dispatchers.IO).launch {
            // Any fetch or parse failure ends quietly and leaves the cached value as it was.
            val v = runCatching { fetch() }.getOrNull() ?: return@launch
            val latest = v.optString(KEY)
            // Without a "url" field, the previous link is kept.
            downloadUrl = v.optString("url", downloadUrl)
            val current = runCatching {
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            }.getOrNull() ?: return@launch
            if (latest.isBlank() || !isNewer(latest, current)) {
                _available.value = null
                return@launch
            }
            _available.value = latest
            // A snoozed version stays published in available; only the dialog is skipped.
            if (latest == snoozed) return@launch
            withContext(Dispatchers.Main) { showDialog(activity, latest) }
        }
    }

    /** 현재 설치 버전 (읽지 못하면 빈 문자열). */
    fun currentVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: ""

    /**
     * 즉시 업데이트 확인. 실패도 결과로 반환한다.
     * 최신이면 null, 새 버전이면 그 버전 문자열을 돌려준다 (다이얼로그 표시는 호출부가 결정).
     */
    suspend fun checkNow(context: Context): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            val v = fetch()
            downloadUrl = v.optString("url", downloadUrl)
            // Stamped only after a successful fetch, unlike check().
            lastCheckAt = System.currentTimeMillis()
            val latest = v.optString(KEY)
            // An unreadable version gives "", which parses to no segments, so any positive latest
            // counts as newer.
            val newer = latest.isNotBlank() && isNewer(latest, currentVersion(context))
            _available.value = if (newer) latest else null
            if (newer) latest else null
        }
    }

    // 업데이트 알림 — '업데이트'는 앱 안에서 OTA 진행(ParentUpdater),
    // '나중에'는 이 버전에 대해 스누즈.
    private fun showDialog(activity: Activity, latest: String) {
        // The fetch may finish after the activity has gone, and a dialog on it would fail.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle("새 버전이 있어요")
            .setMessage("v$latest · 지금 설치하면 앱 안에서 바로 업데이트돼요.")
            .setPositiveButton("업데이트") { _, _ -> ParentUpdater.start(activity) }
            .setNegativeButton("나중에") { _, _ -> snoozed = latest }
            .show()
    }

    fun openDownload(context: Context) {
        // 브라우저로 직접 받기.
        runCatching {
            // NEW_TASK lets a non-activity context start this; runCatching swallows the error when
            // nothing can open the link.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun fetch(): JSONObject {
        val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.useCaches = false
        val body = try {
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally { conn.disconnect() }
        return JSONObject(body)
    }

    // "0.4.11" > "0.4.9" 같은 숫자 단위 버전 비교 (자릿수 보정).
    private fun isNewer(latest: String, current: String): Boolean {
        // Non-numeric segments are dropped and missing ones count as 0, so "1.2" and "1.2.0" are
        // equal (false), and "0.4.11" beats "0.4.9" because 11 > 9.
        val l = latest.split(".").mapNotNull { it.toIntOrNull() }
        val c = current.split(".").mapNotNull { it.toIntOrNull() }
        val n = maxOf(l.size, c.size)
        for (i in 0 until n) {
            val a = l.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
