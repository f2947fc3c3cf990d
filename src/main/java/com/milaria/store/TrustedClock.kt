package com.milaria.store

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Locale

object TrustedClock {
    @Volatile
    private var elapsedAt = 0L

    @Volatile
    private var serverAt = 0L

    // Parses an HTTP Date header and anchors it to the monotonic clock
    internal fun onServerDate(header: String?) {
        if (header.isNullOrBlank()) return
        val t = runCatching {
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(header)?.time
        }.getOrNull() ?: return
        // elapsedRealtime is monotonic, so later changes to the device clock do not shift now().
        // Both fields change under one lock, so now() never pairs a new serverAt with an old anchor.
        synchronized(this) { serverAt = t; elapsedAt = SystemClock.elapsedRealtime() }
    }

    /**
     * Null until a Date header parses. For example, server time 1000 at elapsed 500, read at
     * elapsed 800, gives 1300.
     */
    fun now(): Long? = synchronized(this) { if (serverAt == 0L) null else serverAt + (SystemClock.elapsedRealtime() - elapsedAt) }

    /**
     * Positive when the device clock is ahead, and 0 before any server date.
     */
    fun skewMs(): Long = now()?.let { System.currentTimeMillis() - it } ?: 0L
}
