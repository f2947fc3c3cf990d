package com.milaria.parent.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Fetches the latest published versions and tells whether an installed child or parent app
 * needs an update. A network failure gives null.
 */
object AppVersions {
    /** The version file; the system property `milaria.versions` points it elsewhere. */
    private val URL = System.getProperty("milaria.versions") ?: "https://updates.example/milaria/version.json"

    data class Latest(val parent: String, val child: String)

    /** The latest versions; null on failure. */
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

    /** Whether the child app's version is below required.
     *  An unknown version (blank childVersion) gives false. */
    fun needsUpdate(childVersion: String, required: String): Boolean =
        childVersion.isNotBlank() && isOlder(childVersion, required)

    // Feature → the lowest child app version it needs
    const val MIN_REST_GIVE = "0.15.21"
    const val MIN_REST_SCHEDULE = "0.15.24"
    const val MIN_TIME_TAKE = "0.15.23"
    const val MIN_SITE_BLOCK = "0.15.33"
    const val MIN_DNS = "0.15.34"
    const val MIN_PROTECT_SETTINGS = "0.15.31"

    /** Whether a is older than b (a < b), compared segment by segment on '.'; false if either
     *  is blank. */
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
