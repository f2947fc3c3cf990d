package com.milaria.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * 查询公布的最新版本号，判断已安装的子端/父端是否需要升级。
 * 网络失败返回 null。
 */
object AppVersions {
    /** The version file; the system property `milaria.versions` points it elsewhere. */
    private val URL = System.getProperty("milaria.versions") ?: "https://updates.example/milaria/version.json"

    data class Latest(val parent: String, val child: String)

    /** 取最新版本；失败返回 null */
    suspend fun fetch(): Latest? = withContext(Dispatchers.IO) {
        try {
            val conn = java.net.URL(URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 8000
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val o = JSONObject(text)
            // Missing keys become empty strings, which isOlder never treats as older.
            Latest(o.optString("parent", ""), o.optString("child", ""))
        } catch (_: Throwable) { null }
    }

    /** 子端版本是否低于 required。
     *  版本未知（childVersion 为空）返回 false。 */
    fun needsUpdate(childVersion: String, required: String): Boolean =
        childVersion.isNotBlank() && isOlder(childVersion, required)

    // 能力 → 所需子端最低版本
    const val MIN_REST_GIVE = "0.15.21"
    const val MIN_REST_SCHEDULE = "0.15.24"
    const val MIN_TIME_TAKE = "0.15.23"
    const val MIN_SITE_BLOCK = "0.15.33"
    const val MIN_DNS = "0.15.34"
    const val MIN_PROTECT_SETTINGS = "0.15.31"

    /** a 是否比 b 旧（a < b），按 . 分段逐段比较；任一为空返回 false */
    fun isOlder(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) return false
        // Non-numeric segments count as 0.
        val pa = a.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.trim().split(".").map { it.toIntOrNull() ?: 0 }
        // The shorter version is padded with zeros, so "0.15" equals "0.15.0" and is not older.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            // Segments compare as numbers, so "0.15.9" is older than "0.15.21" even though it
            // sorts after it as text.
            if (x != y) return x < y
        }
        return false
    }
}
