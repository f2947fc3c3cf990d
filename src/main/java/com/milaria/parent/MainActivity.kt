package com.milaria.parent

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.milaria.parent.service.PushWakeService
import com.milaria.parent.ui.LkTheme
import com.milaria.parent.ui.MilaRiaTheme

/** 앱의 화면. 알림을 눌러 열리면 그 알림이 가리키는 기기를 바로 연다. */
class MainActivity : ComponentActivity() {
    /** 푸시가 가리키는 열 기기(처리하면 Content 가 비운다). */
    val pendingOpenDeviceId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LkTheme.load(this)
        // Only a fresh start opens the push's device; a recreated screen keeps where it was.
        if (savedInstanceState == null) pendingOpenDeviceId.value = intent?.getStringExtra(EXTRA_DEVICE_ID)
        setContent { MilaRiaTheme { Content() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_DEVICE_ID)?.let { pendingOpenDeviceId.value = it }
    }

    /** 로그인된 화면이 뜰 때마다: 푸시 토큰을 올리고 새 버전을 확인한다. */
    fun onSignedIn() {
        PushWakeService.register(this)
        UpdateChecker.check(this)
    }

    companion object {
        /** 푸시 데이터에서 기기를 가리키는 키. */
        const val EXTRA_DEVICE_ID = "deviceId"
    }
}
