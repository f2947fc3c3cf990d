package com.milaria.parent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 설치 세션의 결과를 ParentUpdater 에 넘기고, 앱이 새 버전으로 바뀐 뒤 처음에는 onUpdated 를 부른다. */
class ParentUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ParentUpdater.ACTION_STATUS -> ParentUpdater.onStatus(context, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> ParentUpdater.onUpdated(context)
        }
    }
}
