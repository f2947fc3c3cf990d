/*
 * Shows the activity's UI through a fixed series of gates: a setup message when Firebase is not
 * ready, the sign-in screen until signed in, then a one-time notification permission screen, and
 * only then the device list or one device's detail with a banner below. Each gate returns early,
 * so later state and effects exist only once earlier gates pass. The selected device id is shared
 * by the list, the detail screen and the activity's pendingOpenDeviceId, which a push can set.
 */
package com.milaria.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.milaria.parent.ui.AdmobBanner
import com.milaria.parent.ui.AuthViewModel
import com.milaria.parent.ui.DeviceDetailViewModel
import com.milaria.parent.ui.DeviceDetailScreen
import com.milaria.parent.ui.DeviceListScreen
import com.milaria.parent.ui.DevicesViewModel
import com.milaria.parent.ui.ParentPerms
import com.milaria.parent.ui.ParentPermissionScreen
import com.milaria.parent.ui.AuthScreen

/** Composable body of [MainActivity]. */
@Composable
internal fun MainActivity.Content() {
    if (!ParentApp.firebaseReady) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(
                "Firebase 설정이 필요합니다.\n" +
                        "docs/FIREBASE_SETUP.md 안내에 따라 google-services.json 을 " +
                        "parentapp/ 에 넣고 다시 빌드하세요.",
            )
        }
        return
    }

    val authVm: AuthViewModel = viewModel()
    val authState by authVm.state.collectAsStateWithLifecycle()

    if (!authState.signedIn) {
        AuthScreen(authVm)
        return
    }

    // Runs once each time this branch enters composition, so signing out and back in calls
    // onSignedIn again.
    LaunchedEffect(Unit) { onSignedIn() }

    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    val pendingFromPush = pendingOpenDeviceId.value
    // Keyed on the pending id, so each new push id is applied once; clearing it to null relaunches
    // the effect, which then does nothing.
    LaunchedEffect(pendingFromPush) {
        if (pendingFromPush != null) {
            selectedId = pendingFromPush
            pendingOpenDeviceId.value = null
        }
    }

    // The initial check runs only on first composition and the result survives configuration
    // changes; continue and skip both set it true, so permission is not rechecked later in this
    // session.
    var permGranted by rememberSaveable {
        mutableStateOf(ParentPerms.notificationsGranted(this@Content))
    }
    if (!permGranted) {
        ParentPermissionScreen(onContinue = { permGranted = true }, onSkip = { permGranted = true })
        return
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Takes all height left above the banner and consumes the navigation bar insets, which the
        // banner pads for below.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .consumeWindowInsets(WindowInsets.navigationBars),
            contentAlignment = Alignment.TopStart,
        ) {
            val target = selectedId
            if (target == null) {
                val devicesVm: DevicesViewModel = viewModel()
                DeviceListScreen(
                    vm = devicesVm,
                    onSignedOut = { authVm.signOut() },
                    onOpen = { selectedId = it },
                )
            } else {
                // The factory runs only when a ViewModel is first created, so the per-id key keeps
                // devices apart: opening "a" and then "b" uses detail_a and detail_b rather than
                // reusing a's ViewModel.
                val detailVm: DeviceDetailViewModel = viewModel(
                    key = "detail_$target",
                    factory = DeviceDetailViewModelFactory(target),
                )
                DeviceDetailScreen(vm = detailVm, onBack = { selectedId = null })
            }
        }
        AdmobBanner(modifier = Modifier.navigationBarsPadding())
    }
}
