/*
 * Two entry screens: a sign-in form driven by AuthViewModel's state flow, and a notification
 * prompt shown before moving on. The form keeps email and password in its own saveable state, so
 * typed text survives recreation, while loading, error and info come only from the view model.
 * Each button or link hands the current email and password to one view-model call and then waits
 * for the state flow to change. The permission screen asks at runtime only on API 33 and above;
 * below that its button calls onContinue directly.
 */
package com.milaria.parent.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 로그인: 이메일과 비밀번호로 로그인·가입, 또는 계정 없이 시작. */
@Composable
fun AuthScreen(vm: AuthViewModel) {
    val cs = MaterialTheme.colorScheme
    val state by vm.state.collectAsState()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Both buttons get this flag. It is false while a request runs, when the email is blank, or
    // when the password is empty; a password made only of spaces still counts, because only
    // emptiness is checked.
    val ready = !state.loading && email.isNotBlank() && password.isNotEmpty()
    Column(
        Modifier.fillMaxSize().background(cs.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MilaRia 부모", color = cs.primary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("아이 폰의 사용 시간과 숙제를 함께 관리해요", color = MilaRiaExtended.sectionHeader, fontSize = 13.5.sp)
        // The email is trimmed on every keystroke, so spaces are never stored, while the password
        // is kept exactly as typed.
        LkInput(email, { email = it.trim() }, Modifier.fillMaxWidth(), "이메일")
        LkInput(password, { password = it }, Modifier.fillMaxWidth(), "비밀번호", secret = true)
        // Each message shows only when present; AuthViewModel.run clears both before every
        // request, so only the latest outcome stays on screen.
        state.error?.let { Text(it, color = cs.error, fontSize = 13.sp, textAlign = TextAlign.Center) }
        state.info?.let { Text(it, color = cs.primary, fontSize = 13.sp, textAlign = TextAlign.Center) }
        if (state.loading) Text("확인하는 중이에요…", color = MilaRiaExtended.sectionHeader, fontSize = 13.sp)
        LkFillButton("로그인", { vm.signIn(email, password) }, Modifier.fillMaxWidth(), ready)
        LkOutlineButton("가입하기", { vm.signUp(email, password) }, Modifier.fillMaxWidth(), ready)
        // This link is plain clickable text with no ready flag, so it checks loading itself to
        // avoid starting a second request while one is running.
        Text("계정 없이 시작하기", Modifier.lkClickable { if (!state.loading) vm.signInAnonymously() }.padding(8.dp),
            color = cs.onSurfaceVariant, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 알림 권한 안내(Android 13 이상에서 묻는다). 허용하든 않든, 건너뛰어도 다음으로 간다. */
@Composable
fun ParentPermissionScreen(onContinue: () -> Unit, onSkip: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The launcher is registered during composition so it persists across recompositions; its
    // callback drops the boolean result and only calls onContinue.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onContinue() }
    Column(
        Modifier.fillMaxSize().background(cs.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("알림을 켜 주세요", color = cs.onSurface, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text("아이가 시간을 요청하거나 숙제를 냈을 때 바로 알려 드려요.", color = MilaRiaExtended.sectionHeader,
            fontSize = 14.sp, textAlign = TextAlign.Center)
        LkFillButton("알림 허용하기", {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions have
            // nothing to ask and continue at once.
            if (Build.VERSION.SDK_INT >= 33) ask.launch(Manifest.permission.POST_NOTIFICATIONS) else onContinue()
        }, Modifier.fillMaxWidth())
        Text("나중에 할게요", Modifier.lkClickable(onSkip).padding(8.dp), color = cs.onSurfaceVariant, fontSize = 13.5.sp)
    }
}
