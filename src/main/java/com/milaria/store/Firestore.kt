/*
 * Shared helpers: autoId draws 20 characters from a 62-symbol alphabet with SecureRandom for new
 * document IDs, and completed wraps a value in an already-finished Task.
 */
package com.milaria.store

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

private const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
private val rnd = SecureRandom()

/** A random 20-character alphanumeric document ID. */
fun autoId(): String {
    return String(CharArray(20) { AUTO_ID_CHARS[rnd.nextInt(AUTO_ID_CHARS.length)] })
}

/** An already-resolved `Task` holding `v`. */
fun <T> completed(v: T): Task<T> {
    val tcs = TaskCompletionSource<T>()
    tcs.setResult(v)
    return tcs.task
}
