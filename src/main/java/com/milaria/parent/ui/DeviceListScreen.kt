/*
 * Renders the parent's list of child devices as one lazy column: a title, an empty-state hint, one
 * card per device, add and claim buttons, dismissible error and info banners, and a settings card
 * at the end. Data flows in from the DevicesViewModel flows (devices, summaries, pairing, error,
 * info), and user actions flow back out through its methods, such as addDevice, claimShare,
 * dismissPairing and the two clear calls. Each dialog opens from a local boolean held with
 * remember, except the pairing-code dialog, which shows whenever the view model's pairing value is
 * non-null. The settings card runs the version check and the in-app update through UpdateChecker
 * and ParentUpdater, and the password dialog calls LkAuth on a scope tied to the composition.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milaria.parent.ParentUpdater
import com.milaria.parent.UpdateChecker
import com.milaria.parent.data.ChildDevice
import com.milaria.parent.data.PairingCode
import com.milaria.parent.data.offlineSince
import com.milaria.store.LkAuth
import com.milaria.store.LkAuthException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** 내 아이 기기 목록: 기기 추가, 공유받기, 설정. */
@Composable
fun DeviceListScreen(vm: DevicesViewModel, onSignedOut: () -> Unit, onOpen: (String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val devices by vm.devices.collectAsState()
    // Unlike its neighbours, summaries stays a State object instead of a delegated value, and it
    // is handed to DeviceListItem in that form rather than as a snapshot.
    val summaries = vm.summaries.collectAsState()
    val pairing by vm.pairing.collectAsState()
    val error by vm.error.collectAsState()
    val info by vm.info.collectAsState()
    // These two flags drive the dialogs drawn after the LazyColumn; each is cleared on dismiss and
    // right after its dialog submits.
    var adding by remember { mutableStateOf(false) }
    var claiming by remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize().background(cs.background).statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item("title") { Text("내 아이 기기", color = cs.onSurface, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold) }
        // The hint appears only for an empty list, and the action row still follows it, so the
        // user can always reach "기기 추가".
        if (devices.isEmpty()) item("empty") {
            Text("아직 연결한 기기가 없어요. ‘기기 추가’로 아이 폰을 연결해 보세요.", color = MilaRiaExtended.sectionHeader, fontSize = 13.5.sp)
        }
        // Rows are keyed by ChildDevice.id, so any remembered per-row state stays with the same
        // device when the list changes order or loses an entry.
        items(devices.size, DeviceListItemsKey({ (it as ChildDevice).id }, devices), DeviceListItemsContentType(DeviceListItemsDefaultType, devices)) { index ->
            DeviceListItem(index, devices, onOpen, vm, summaries)
        }
        item("actions") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LkFillButton("기기 추가", { adding = true }, Modifier.weight(1f))
                LkOutlineButton("공유받기", { claiming = true }, Modifier.weight(1f), height = 46.dp)
            }
        }
        // Each (key, text, clear) triple becomes its own keyed item only while its text is
        // non-null; tapping the banner calls that triple's clear method, such as vm::clearError
        // for the error entry.
        for ((key, text, clear) in listOf(Triple("error", error, vm::clearError), Triple("info", info, vm::clearInfo))) {
            if (text != null) item(key) {
                // The key alone picks the palette: "error" gets the error border, container and
                // text colours, and any other key gets outline, primaryContainer and
                // onPrimaryContainer.
                Text("$text  ✕", Modifier.fillMaxWidth().lkCard(if (key == "error") cs.error else cs.outline,
                    if (key == "error") cs.errorContainer else cs.primaryContainer).lkClickable(clear).padding(12.dp),
                    color = if (key == "error") cs.error else cs.onPrimaryContainer, fontSize = 13.sp)
            }
        }
        item("settings") { SettingsCard(onSignedOut) }
    }
    // The dialog closes as soon as addDevice is called; any code shown next comes only through
    // vm.pairing, which the line below watches.
    if (adding) AddDeviceDialog({ adding = false }) { vm.addDevice(it); adding = false }
    // This dialog has no local flag and stays on screen until dismissPairing is called from its
    // confirm button or dismissal.
    pairing?.let { PairingCodeDialog(it, "아이 폰에 MilaRia 아이 앱을 설치하고 이 코드를 넣어 주세요.") { vm.dismissPairing() } }
    if (claiming) ClaimDialog({ claiming = false }) { vm.claimShare(it); claiming = false }
}

/** 아이 기기에서 넣을 연결 코드와 그 유효 시각. */
@Composable
internal fun PairingCodeDialog(code: PairingCode, desc: String, onDismiss: () -> Unit) {
    LkDialog(onDismiss) {
        LkDialogTitle("연결 코드")
        LkDialogDesc(desc)
        Spacer(Modifier.height(16.dp))
        CodeBox(code.code)
        Spacer(Modifier.height(10.dp))
        Text("${untilText(code.expiresAtMillis)}까지 유효",
            Modifier.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.tertiary, fontSize = 13.sp)
        Spacer(Modifier.height(16.dp))
        LkFillButton("확인", onDismiss, Modifier.fillMaxWidth())
    }
}

/** 기기 한 대: 이름, 모델, 상태, 오늘 요약. 누르면 열고, 지우기는 한 번 더 묻는다. */
@Composable
fun DeviceCard(device: ChildDevice, summary: Pair<Int, Int>?, onClick: () -> Unit, onDelete: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().lkCard(cs.outline, cs.surface).lkClickable(onClick).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank child name falls back to a generic label, both in the title and so the row
            // never shows an empty heading.
            Text(device.childName.ifBlank { "아이 기기" }, Modifier.weight(1f), color = cs.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (device.sharedWithMe) StatusBadge("공유받음", cs.surfaceVariant, cs.onSurfaceVariant)
            Spacer(Modifier.padding(3.dp))
            LkChipButton("삭제", { confirm = true }, color = cs.error)
        }
        val since = offlineSince(device.lastSeenAt)
        // The cases are checked in order: a "pending" status or a null lastSeenAt always reads as
        // waiting, then a null from offlineSince reads as connected, and otherwise the returned
        // text is shown with "접속".
        val status = when {
            device.status == "pending" || device.lastSeenAt == null -> "연결 대기 중"
            since == null -> "연결됨"
            else -> "$since 접속"
        }
        // Blank parts are dropped before joining, so an empty model yields just the status (e.g.
        // "연결됨") with no stray " · " separator.
        Text(listOf(device.model, status).filter { it.isNotBlank() }.joinToString(" · "), color = MilaRiaExtended.sectionHeader, fontSize = 12.5.sp)
        // The pair is read as (minutes, requests); for (90, 2) it reads "오늘 " + fmtMin(90) + " 사용
        // · 요청 2개", and a request count of 0 drops the request part.
        summary?.let { (minutes, requests) ->
            Text("오늘 ${fmtMin(minutes)} 사용" + if (requests > 0) " · 요청 ${requests}개" else "", color = cs.primary, fontSize = 13.sp)
        }
    }
    // Deleting takes a second confirmation; the confirm button calls onDelete and then closes this
    // dialog.
    if (confirm) LkDialog({ confirm = false }) {
        LkDialogTitle("기기를 지울까요?")
        LkConfirmBody("‘${device.childName}’ 기기가 내 목록에서 사라져요.")
        LkDialogButtons("취소", { confirm = false }, "삭제", { onDelete(); confirm = false }, confirmContainerColor = cs.error)
    }
}

@Composable
private fun AddDeviceDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    LkDialog(onDismiss) {
        LkDialogTitle("기기 추가")
        LkDialogDesc("아이 이름을 넣으면 아이 폰에서 넣을 연결 코드를 만들어요.")
        Spacer(Modifier.height(14.dp))
        LkInput(name, { name = it }, Modifier.fillMaxWidth(), "아이 이름")
        Spacer(Modifier.height(16.dp))
        // The button is disabled while the name is blank, so onAdd only ever receives a trimmed,
        // non-empty name.
        LkDialogButtons("취소", onDismiss, "코드 만들기", { onAdd(name.trim()) }, enabled = name.isNotBlank())
    }
}

/** 다른 부모가 보낸 8자리 공유 코드를 칸에 넣는다. */
@Composable
private fun ClaimDialog(onDismiss: () -> Unit, onClaim: (String) -> Unit) {
    var code by remember { mutableStateOf("") }
    LkDialog(onDismiss) {
        LkDialogTitle("공유받기")
        LkDialogDesc("다른 부모가 보낸 공유 코드 8자리를 넣어 주세요.")
        Spacer(Modifier.height(16.dp))
        // Every edit is normalised to uppercase, letters and digits only, at most 8 characters;
        // pasting "ab-12 cd" leaves "AB12CD".
        BasicTextField(code, { code = it.uppercase().filter(Char::isLetterOrDigit).take(8) }, Modifier.fillMaxWidth(),
            singleLine = true, decorationBox = { inner ->
                Box {
                    // The real text field is drawn invisibly underneath, so it still takes focus
                    // and keyboard input while CodeInputBoxContent draws the visible code boxes
                    // over it.
                    Box(Modifier.alpha(0f)) { inner() }
                    BoxWithConstraints(Modifier.fillMaxWidth()) { CodeInputBoxContent(code).invoke(this) }
                }
            })
        Spacer(Modifier.height(16.dp))
        // "등록" stays disabled until exactly 8 characters are entered, which matches the limit
        // applied by take(8).
        LkDialogButtons("취소", onDismiss, "등록", { onClaim(code) }, enabled = code.length == 8)
    }
}

/** 앱 설정: 어두운 모드, 비밀번호 변경, 앱 버전과 업데이트, 로그아웃. */
@Composable
private fun SettingsCard(onSignedOut: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Both values come from shared objects rather than from this card, so a found update or an
    // update in progress shows again whenever the card is recomposed.
    val available by UpdateChecker.available.collectAsState()
    val update by ParentUpdater.state.collectAsState()
    var changing by remember { mutableStateOf(false) }
    val current = remember { UpdateChecker.currentVersion(context) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp).lkCard(cs.outline, cs.surface).padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("설정", color = cs.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("어두운 모드: ${LkTheme.modeLabel}", color = cs.onSurfaceVariant, fontSize = 13.sp)
        val modes = listOf("on", "off", "system")
        // Any mode outside the three known ones has index -1 and falls back to index 2, "기기 설정";
        // for example, a stored "dark" would select the system option.
        LkSegment(listOf("켬", "끔", "기기 설정"), modes.indexOf(LkTheme.mode).let { if (it < 0) 2 else it },
            { LkTheme.set(context, modes[it]) }, listOf(cs.primary), Modifier.fillMaxWidth())
        // The password option appears only when the signed-in user has an email address.
        if (LkAuth.currentUser?.email != null) LkOutlineButton("비밀번호 바꾸기", { changing = true }, Modifier.fillMaxWidth(), height = 40.dp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("앱 버전 v$current", Modifier.weight(1f), color = cs.onSurfaceVariant, fontSize = 13.sp)
            LkOutlineButton(if (checking.value) "확인 중…" else "업데이트 확인", {
                // The old result is cleared and the button is disabled before the check starts;
                // checkAppVersion gets the checking and result state holders to write its outcome
                // into.
                checking.value = true; result.value = null
                scope.launch { checkAppVersion(context, checking, current, result) }
            }, enabled = !checking.value, height = 36.dp, fontSize = 13.sp)
        }
        result.value?.let { (title, text) -> Text("$title · $text", color = MilaRiaExtended.sectionHeader, fontSize = 12.5.sp) }
        available?.let { latest ->
            Text("새 버전 v$latest 이 있어요", color = cs.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LkFillButton("앱에서 업데이트", { ParentUpdater.reset(); ParentUpdater.start(context) }, Modifier.weight(1f))
                LkOutlineButton("직접 받기", { UpdateChecker.openDownload(context) }, Modifier.weight(1f), height = 46.dp)
            }
            // The updater state is mapped to one status line, and Idle maps to null so no text is
            // shown; the line appears only inside the block for an available version.
            when (val s = update) {
                is ParentUpdater.State.Downloading -> "내려받는 중 ${s.percent}%"
                ParentUpdater.State.NeedPermission -> "설정에서 ‘이 출처 허용’을 켜 주세요"
                ParentUpdater.State.Installing -> "설치하는 중이에요"
                is ParentUpdater.State.Failed -> s.why
                ParentUpdater.State.Idle -> null
            }?.let { Text(it, color = MilaRiaExtended.sectionHeader, fontSize = 12.5.sp) }
        }
        LkOutlineButton("로그아웃", onSignedOut, Modifier.fillMaxWidth(), height = 40.dp, color = cs.error)
    }
    // Closing the dialog only resets the changing flag, so it is created from scratch the next
    // time it opens.
    if (changing) PasswordDialog { changing = false }
}

@Composable
private fun PasswordDialog(onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    var currentPw by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    LkDialog(onDismiss) {
        LkDialogTitle("비밀번호 바꾸기")
        Spacer(Modifier.height(14.dp))
        LkInput(currentPw, { currentPw = it }, Modifier.fillMaxWidth(), "지금 비밀번호", secret = true)
        Spacer(Modifier.height(8.dp))
        LkInput(next, { next = it }, Modifier.fillMaxWidth(), "새 비밀번호 (6자 이상)", secret = true)
        // The message is reused for both outcomes, and done picks the primary colour for success
        // and the error colour for failure.
        message?.let { Spacer(Modifier.height(8.dp)); Text(it, color = if (done) cs.primary else cs.error, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // After a successful change only the confirm button remains, so the same request cannot be
        // sent twice.
        if (done) LkFillButton("확인", onDismiss, Modifier.fillMaxWidth())
        else LkDialogButtons("취소", onDismiss, "바꾸기", {
            scope.launch {
                // The message is set to the value of the try/catch: the success text once await
                // returns, otherwise text chosen from the exception's error code.
                message = try {
                    LkAuth.changePassword(currentPw, next).await(); done = true; "비밀번호를 바꿨어요"
                } catch (e: LkAuthException) {
                    // Two known error codes get friendly Korean text; any other code shows the
                    // exception's own message.
                    when (e.errorCode) { "wrong-password" -> "지금 비밀번호가 맞지 않아요"; "weak-password" -> "새 비밀번호는 6자 이상으로 정해 주세요"; else -> e.message }
                }
            }
        }, enabled = currentPw.isNotEmpty() && next.length >= 6)
    }
}
