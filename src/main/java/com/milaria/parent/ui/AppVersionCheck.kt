/*
 * Runs one update check, clears the checking flag, then sets result to a title and message pair.
 */
package com.milaria.parent.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.milaria.parent.UpdateChecker

internal suspend fun checkAppVersion(context: Context, checking: MutableState<Boolean>, current: String, result: MutableState<Pair<String, String>?>) {
    val found = UpdateChecker.checkNow(context)
    checking.value = false
    // 성공했는데 새 버전이 없으면 이미 최신이다.
    if (found.isSuccess && found.getOrNull() == null) result.value = "최신 버전이에요" to "지금 v$current 이 최신이라 업데이트할 필요가 없어요."
    // On failure it shows a retry message. A success that finds a new version sets nothing here.
    if (found.exceptionOrNull() != null) result.value = "확인하지 못했어요" to "인터넷 연결을 확인하고 다시 눌러 주세요."
}
