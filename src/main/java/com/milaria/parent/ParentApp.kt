package com.milaria.parent

import android.app.Application
import android.os.Build
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.milaria.parent.service.PushWakeService
import com.milaria.store.FirebaseFirestore
import com.milaria.store.LkAuth
import com.milaria.store.LkCore
import com.milaria.store.SetOptions

class ParentApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // 우리 백엔드 세션 스토어 초기화.
        LkCore.init(this)
        LkCore.refreshAfterWrite = true

        // Firebase SDK 초기화. 실패해도 앱 시작은 계속한다.
        // Ready only when an app came up: initializeApp gives null without its settings.
        try {
            firebaseReady = FirebaseApp.initializeApp(this) != null
        } catch (_: Throwable) { }

        // 로그인 마이그레이션: 예전(Firebase Auth) 세션이 있는 기존 사용자는
        //   여기서 자동으로 새 로그인으로 바꿔준다(사용자가 아무것도 안 해도).
        //   새 로그인 세션이 이미 있으면 아무것도 하지 않는다.
        LegacyLogin.migrateIfNeeded()

        // AdMob SDK 초기화.
        MobileAds.initialize(this) { /* 초기화 결과 콜백 - 무시 */ }

        // Migration completes asynchronously, so on the launch that migrates, currentUser may
        // still be null here and no version is written.
        reportAppVersion()

        // 백그라운드 wake 채널 등록.
        PushWakeService.register(this)
    }

    /** 이 부모 앱 버전을 users/{uid}.parentApp 에 기록한다. */
    private fun reportAppVersion() {
        // Without a signed-in uid or a versionName, nothing is written.
        val uid = LkAuth.currentUser?.uid ?: return
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (_: Throwable) { null } ?: return
        try {
            // Merge keeps the user document's other fields; "at" is device-clock epoch
            // milliseconds.
            FirebaseFirestore.getInstance().collection("users").document(uid).set(
                mapOf("parentApp" to mapOf(
                    "version" to version,
                    "model" to Build.MODEL,
                    "sdk" to Build.VERSION.SDK_INT,
                    "at" to System.currentTimeMillis()
                )),
                SetOptions.merge()
            )
        } catch (_: Throwable) { /* 실패는 무시 */ }
    }

    companion object {
        /** onCreate 에서 Firebase 가 초기화됐는지. */
        var firebaseReady = false
            private set
    }
}
