/*
 * Renders the body of a dialog for creating or editing a homework quest, in sections for name and
 * note, submission method, reward target and style, and deadline. Every editable value is a state
 * holder owned by the caller, so each input writes straight into caller state and the caller
 * recomputes the validity flags passed back in. The submission type decides which sections appear:
 * quiz mode shows grade, subject, question picking and pass count, and photo mode shows the photo
 * reward style. On confirm, the current state is read, defaults fill blank or non-numeric fields,
 * and the result is handed to onConfirm as one QuestForm.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milaria.parent.data.PickedQuestion
import com.milaria.parent.data.QuestForm
import com.milaria.parent.data.RewardOption

import java.util.Calendar

@Composable
internal fun ColumnScope.AddQuestDialogContent(
    editing: Boolean,
    valid: Boolean,
    titleOk: Boolean,
    quizOk: Boolean,
    rewardOk: Boolean,
    title: MutableState<String>,
    note: MutableState<String>,
    submitType: MutableState<String>,
    rewardApp: MutableState<RewardOption?>,
    rewardOptions: List<RewardOption>,
    appMenu: MutableState<Boolean>,
    grade: MutableIntState,
    ageMenu: MutableState<Boolean>,
    subject: MutableState<String>,
    subjectMenu: MutableState<Boolean>,
    passCount: MutableState<String>,
    questionTotal: Int,
    picked: MutableState<List<PickedQuestion>>,
    showPicker: MutableState<Boolean>,
    rewardType: String,
    rewardMin: MutableState<String>,
    rouletteMax: MutableState<String>,
    maxAttempts: MutableState<String>,
    maxMinutes: MutableState<String>,
    photoStyle: MutableState<String>,
    passMin: MutableState<String>,
    bonusStyle: MutableState<String>,
    daily: MutableState<Boolean>,
    dayTab: MutableState<String>,
    hour: MutableState<String>,
    onDismiss: () -> Unit,
    colorScheme: ColorScheme,
    onConfirm: (QuestForm) -> Unit,
    age: String,
) {
    // The heading and the confirm button label both follow the editing flag, so the same body
    // serves both the new-quest and edit flows.
    LkDialogTitle(text = if (editing) "숙제 편집" else "숙제 내기")
    Spacer(Modifier.height(6.dp))
    Text(
        text = if (editing) "낸 숙제의 내용을 바꿀 수 있어요. 도전 횟수와 받은 시간은 그대로예요."
        else "무엇을 · 어떻게 풀지 · 보상과 마감을 한 번에 정해요.",
        color = MilaRiaExtended.sectionHeader,
        fontSize = 12.5.sp,
        lineHeight = 20.sp,
    )
    Spacer(Modifier.height(20.dp))
    LkLabel(text = "숙제 이름")
    Spacer(Modifier.height(8.dp))
    LkInput(
        value = title.value,
        onValueChange = { title.value = it },
        placeholder = "예: 내 방 치운 후 사진찍기",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(18.dp))
    LkLabel(text = "자세한 내용 (선택)")
    Spacer(Modifier.height(8.dp))
    // A change that would make the note longer than 200 characters is dropped entirely rather than
    // cut off, so a long paste leaves the previous text unchanged.
    LkInput(
        value = note.value,
        onValueChange = { if (it.length <= 200) note.value = it },
        placeholder = "예: 침대 정리하고 책상 위 물건도 제자리에",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(6.dp))
    Text(
        text = "아이 화면에 숙제 이름 아래로 그대로 보여요.",
        color = MilaRiaExtended.sectionHeader,
        fontSize = 12.5.sp,
        lineHeight = 20.sp,
    )
    Spacer(Modifier.height(22.dp))
    SectionDivider()
    LkLabel(text = "제출 방법")
    Spacer(Modifier.height(8.dp))
    // Only the exact string "quiz" selects the first segment, and any other submitType value shows
    // as photo. Selecting writes back only "quiz" or "photo".
    LkSegment(
        items = listOf("AI 문제풀이", "사진 찍기"),
        selectedIndex = if (submitType.value == "quiz") 0 else 1,
        onSelect = { submitType.value = if (it == 0) "quiz" else "photo" },
        modifier = Modifier.fillMaxWidth(),
        height = 40.dp,
        spacing = 8.dp,
        padding = 3.dp,
        radius = 11.dp,
        fontSize = 13.5.sp,
        colors = listOf(colorScheme.primary, colorScheme.primary),
    )
    // The quiz-only block. Grade, subject, picked questions and pass count are edited only here,
    // yet they stay in caller state while photo is selected.
    if (submitType.value == "quiz") {
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LkLabel(text = "학년")
                Spacer(Modifier.height(8.dp))
                Box(contentAlignment = Alignment.TopStart) {
                    // The box shows the current grade with its suffix. Tapping it only raises
                    // ageMenu, and the DropdownMenu below reads that flag to open.
                    LkDropdownBox(
                        text = grade.intValue.toString() + "학년",
                        onClick = { ageMenu.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Dismissing the menu by tapping outside clears ageMenu. Item handling is in
                    // GradeMenuItems, which receives both the grade and the menu flag.
                    DropdownMenu(
                        expanded = ageMenu.value,
                        onDismissRequest = { ageMenu.value = false },
                        content = { GradeMenuItems(grade, ageMenu) },
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LkLabel(text = "과목")
                Spacer(Modifier.height(8.dp))
                Box(contentAlignment = Alignment.TopStart) {
                    LkDropdownBox(
                        text = subjectLabel(subject.value),
                        onClick = { subjectMenu.value = true },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Same open/close pattern as the grade menu, driven by subjectMenu.
                    DropdownMenu(
                        expanded = subjectMenu.value,
                        onDismissRequest = { subjectMenu.value = false },
                        content = { SubjectMenuItems(subject, subjectMenu) },
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        LkLabel(text = "문제 고르기")
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label switches between a first-pick prompt and a count of the chosen questions.
            // Either way the button only sets showPicker, and the caller handles the picker.
            LkOutlineButton(
                text = if (picked.value.isEmpty()) "문제 미리보기 · 고르기" else "고른 문제 ${picked.value.size}개 · 다시 고르기",
                onClick = { showPicker.value = true },
                modifier = Modifier.weight(1f),
                height = 44.dp,
                fontSize = 14.sp,
            )
            // Shown only when questions are picked. Tapping it empties the list, which returns the
            // quest to automatic question selection.
            if (picked.value.isNotEmpty()) {
                Text(
                    text = "자동으로",
                    color = colorScheme.primary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .lkClickable(onClick = { picked.value = emptyList() })
                        .padding(4.dp),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // With nothing picked, the caption spells out the automatic set from the current grade and
        // subject label. For example, grade 3 gives a sentence about ten grade-3 questions in that
        // subject.
        Text(
            text = if (picked.value.isEmpty()) "고르지 않으면 " + grade.intValue.toString() + "학년 " + subjectLabel(subject.value) + " 문제 10개가 자동으로 나가요."
            else "고른 ${picked.value.size}문제가 그대로 나가요.",
            color = MilaRiaExtended.sectionHeader,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(18.dp))
        LkLabel(text = "통과 개수")
        Spacer(Modifier.height(8.dp))
        // Accepts only digits, up to two characters, so 0 to 99. An empty string passes the digit
        // check, which lets the field be cleared. A blank value later falls back to 8 at confirm.
        LkInput(
            value = passCount.value,
            onValueChange = { if (it.all(Char::isDigit) && it.length <= 2) passCount.value = it },
            modifier = Modifier.fillMaxWidth(),
            height = 46.dp,
            radius = 11.dp,
            horizontalPadding = 13.dp,
            fontSize = 14.sp,
            numeric = true,
            suffix = "개 / " + questionTotal.toString() + "문제",
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "이 개수 이상 맞히면 통과 보상을 받고, " + questionTotal.toString() + "문제를 다 맞히면 룰렛 보너스를 한 번 더 돌려요.",
            color = MilaRiaExtended.sectionHeader,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
    }
    Spacer(Modifier.height(22.dp))
    SectionDivider()
    LkLabel(text = "보상 대상 (그룹 또는 앱)")
    Spacer(Modifier.height(8.dp))
    Box(contentAlignment = Alignment.TopStart) {
        // Shows a prompt until a target is chosen, then the target's label, prefixed with a group
        // marker when isGroup is set. The box is enabled only while no target is chosen, so it can
        // be opened only to make the first choice.
        LkDropdownBox(
            text = if (rewardApp.value == null) "그룹 또는 앱 선택" else (if (rewardApp.value!!.isGroup) "그룹 · " else "") + rewardApp.value!!.label,
            onClick = { appMenu.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = rewardApp.value == null,
        )
        // Choosing an item happens in RewardMenuItems, which gets the option list plus both state
        // holders.
        DropdownMenu(
            expanded = appMenu.value,
            onDismissRequest = { appMenu.value = false },
            content = { RewardMenuItems(rewardOptions, rewardApp, appMenu) },
        )
    }
    // When no target is chosen, desc is null, isNullOrBlank is true and the description is hidden.
    // It is also hidden for an empty or whitespace-only desc.
    if (!rewardApp.value?.desc.isNullOrBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(
            text = rewardApp.value?.desc.orEmpty(),
            color = MilaRiaExtended.sectionHeader,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
    }
    // The photo branch tests for "photo" explicitly, so the else branch covers quiz and any other
    // submitType value.
    if (submitType.value == "photo") {
        Spacer(Modifier.height(18.dp))
        LkLabel(text = "보상 방식")
        Spacer(Modifier.height(8.dp))
        // Index 1 maps to "roulette" and index 2 to "cards". Index 0 and any unrecognised stored
        // style map to "fixed".
        LkSegment(
            items = listOf("고정 시간", "룰렛", "뽑기 카드"),
            selectedIndex = if (photoStyle.value == "roulette") 1 else if (photoStyle.value == "cards") 2 else 0,
            onSelect = { photoStyle.value = if (it == 1) "roulette" else if (it == 2) "cards" else "fixed" },
            modifier = Modifier.fillMaxWidth(),
            height = 40.dp,
            spacing = 8.dp,
            padding = 3.dp,
            radius = 11.dp,
            fontSize = 13.5.sp,
            colors = listOf(colorScheme.primary, colorScheme.primary, colorScheme.primary),
        )
        Spacer(Modifier.height(14.dp))
        // In fixed style the amount is exact. In roulette and card styles the entered number is
        // the ceiling of a random draw.
        LkLabel(text = if (photoStyle.value == "fixed") "승인하면 주는 시간" else "최고로 받을 수 있는 시간")
        Spacer(Modifier.height(8.dp))
        if (photoStyle.value == "fixed") {
            // Fixed minutes allow up to four digits, so 0 to 9999. Blank becomes 10 at confirm.
            LkInput(
                value = rewardMin.value,
                onValueChange = { if (it.all(Char::isDigit) && it.length <= 4) rewardMin.value = it },
                modifier = Modifier.fillMaxWidth(),
                height = 46.dp,
                radius = 11.dp,
                horizontalPadding = 13.dp,
                fontSize = 14.sp,
                numeric = true,
                suffix = "분",
            )
        } else {
            // Edits the same rouletteMax state as the quiz-mode "all correct" field below, so
            // switching submission type keeps the value. It is limited to two digits here and
            // clamped to 1 to 60 at confirm.
            LkInput(
                value = rouletteMax.value,
                onValueChange = { if (it.all(Char::isDigit) && it.length <= 2) rouletteMax.value = it },
                modifier = Modifier.fillMaxWidth(),
                height = 46.dp,
                radius = 11.dp,
                horizontalPadding = 13.dp,
                fontSize = 14.sp,
                numeric = true,
                suffix = "분",
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "승인하면 아이가 직접 돌려서(뽑아서) 나온 시간을 받아요. 8칸 중 5칸은 1분, 큰 분수는 잘 안 나와요.",
                color = MilaRiaExtended.sectionHeader,
                fontSize = 12.5.sp,
                lineHeight = 20.sp,
            )
        }
    } else {
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Uses the same default of 8 as the confirm handler, so a blank pass count reads
                // the same in this label as in the saved form.
                val passCountValue = passCount.value.toIntOrNull() ?: 8
                LkLabel(text = passCountValue.toString() + "개 이상 맞히면")
                Spacer(Modifier.height(8.dp))
                // passMin is sent as both passMinutes and perfectMinutes at confirm. Blank becomes
                // 10.
                LkInput(
                    value = passMin.value,
                    onValueChange = { if (it.all(Char::isDigit) && it.length <= 4) passMin.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    height = 46.dp,
                    radius = 11.dp,
                    horizontalPadding = 13.dp,
                    fontSize = 14.sp,
                    numeric = true,
                    suffix = "분",
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LkLabel(text = "다 맞히면 룰렛 최고")
                Spacer(Modifier.height(8.dp))
                LkInput(
                    value = rouletteMax.value,
                    onValueChange = { if (it.all(Char::isDigit) && it.length <= 2) rouletteMax.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    height = 46.dp,
                    radius = 11.dp,
                    horizontalPadding = 13.dp,
                    fontSize = 14.sp,
                    numeric = true,
                    suffix = "분",
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        LkLabel(text = "만점 보너스 방식")
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // The two cards act as a radio pair over bonusStyle. A value other than "roulette" or
            // "cards" leaves neither card selected.
            ChoiceCard(
                title = "룰렛",
                description = "돌리고 스톱! 멈춘 칸의 분을 받아요",
                selected = bonusStyle.value == "roulette",
                onClick = { bonusStyle.value = "roulette" },
                modifier = Modifier.weight(1f),
            )
            ChoiceCard(
                title = "뽑기 카드",
                description = "뒤집힌 카드 8장 중 한 장을 골라요",
                selected = bonusStyle.value == "cards",
                onClick = { bonusStyle.value = "cards" },
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "만점이면 통과 보상에 더해 보너스를 한 번 받아요. 8칸 중 5칸은 1분(70%), 큰 분수 3칸은 30% — 분수가 클수록 잘 안 나와요.",
            color = MilaRiaExtended.sectionHeader,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LkLabel(text = "최대 도전 횟수")
                Spacer(Modifier.height(8.dp))
                // Attempts are limited to two digits. Only quiz mode sends this value, and photo
                // mode always sends 0.
                LkInput(
                    value = maxAttempts.value,
                    onValueChange = { if (it.all(Char::isDigit) && it.length <= 2) maxAttempts.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    height = 46.dp,
                    radius = 11.dp,
                    horizontalPadding = 13.dp,
                    fontSize = 14.sp,
                    numeric = true,
                    suffix = "번",
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LkLabel(text = "최대 획득")
                Spacer(Modifier.height(8.dp))
                // The minutes cap is limited to four digits. As with attempts, it is sent only for
                // quiz quests and is 0 otherwise.
                LkInput(
                    value = maxMinutes.value,
                    onValueChange = { if (it.all(Char::isDigit) && it.length <= 4) maxMinutes.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    height = 46.dp,
                    radius = 11.dp,
                    horizontalPadding = 13.dp,
                    fontSize = 14.sp,
                    numeric = true,
                    suffix = "분",
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "통과해도 한도 안에서는 다시 도전할 수 있어요. 횟수를 다 쓰거나 받은 시간이 최대 획득에 이르면 이 숙제는 닫혀요. (0 = 제한 없음, 매일 반복은 하루 기준)",
            color = MilaRiaExtended.sectionHeader,
            fontSize = 12.5.sp,
            lineHeight = 20.sp,
        )
    }
    Spacer(Modifier.height(22.dp))
    SectionDivider()
    LkLabel(text = "마감")
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The today/tomorrow choice is hidden while daily repeat is on. The hour field then takes
        // the full row through its weight.
        if (!daily.value) {
            LkSegment(
                items = listOf("오늘", "내일"),
                selectedIndex = if (dayTab.value == "today") 0 else 1,
                onSelect = { dayTab.value = if (it == 0) "today" else "tomorrow" },
                modifier = Modifier.weight(1f),
                height = 40.dp,
                spacing = 8.dp,
                padding = 3.dp,
                radius = 11.dp,
                fontSize = 13.5.sp,
                colors = listOf(colorScheme.primary, colorScheme.primary),
            )
        }
        // Limited to two digits, so values up to 99 can be typed. A blank hour becomes 20 at
        // confirm.
        LkInput(
            value = hour.value,
            onValueChange = { if (it.all(Char::isDigit) && it.length <= 2) hour.value = it },
            placeholder = "0~23",
            modifier = Modifier.weight(1f),
            height = 46.dp,
            radius = 11.dp,
            horizontalPadding = 13.dp,
            fontSize = 14.sp,
            numeric = true,
            suffix = "시까지",
        )
    }
    Spacer(Modifier.height(14.dp))
    // The whole row is the click target, and each tap flips daily. LkCheck only reflects the
    // state.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        modifier = Modifier.lkClickable(onClick = { daily.value = !daily.value }),
    ) {
        LkCheck(checked = daily.value)
        Text(
            text = "매일 반복",
            color = colorScheme.onSurface,
            fontSize = 14.sp,
        )
    }
    when {
        // The checks run in this order and only the first failure is shown. For example, a blank
        // title with no reward target shows only the title message. Nothing is shown when every
        // check passes.
        !titleOk -> "숙제 이름을 적어 주세요"
        rewardApp.value == null -> "보상 대상(그룹 또는 앱)을 골라 주세요"
        !quizOk -> "학년과 통과 개수를 확인해 주세요"
        !rewardOk -> "보상 시간과 마감 시각을 확인해 주세요"
        else -> null
    }?.let { message ->
        Spacer(Modifier.height(18.dp))
        Text(
            text = message,
            color = colorScheme.error,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The confirm button is enabled through the caller-computed valid flag. The handler itself
    // does no validation beyond parsing with defaults.
    LkDialogButtons(
        dismissLabel = "취소",
        onDismiss = onDismiss,
        confirmLabel = if (editing) "저장" else "숙제 내기",
        onConfirm = remember(onConfirm, age) {
            {
                // The handler is remembered with onConfirm and age as keys, because those plain
                // values are captured directly. The state holders are read when the button is
                // clicked, so the values are current without being keys.
                val hourValue = hour.value.toIntOrNull() ?: 20
                // A one-off deadline that has already passed moves to the next day
                val deadline = Calendar.getInstance().apply {
                    // For "tomorrow", one day is added before the hour is set, which targets the
                    // next calendar day at that hour. Milliseconds are left as they were.
                    if (dayTab.value == "tomorrow") add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, hourValue)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                }.timeInMillis.let { if (!daily.value && it <= System.currentTimeMillis()) it + 86_400_000L else it }
                // Title and note are trimmed here, so surrounding whitespace typed into the inputs
                // is never saved.
                val titleValue = title.value.trim()
                val noteValue = note.value.trim()
                val submitTypeValue = submitType.value
                // The non-null assertions require a chosen reward target, and a null target here
                // throws. Key and label come from the same option.
                val rewardAppKey = rewardApp.value!!.key
                val rewardAppLabel = rewardApp.value!!.label
                // Each numeric field falls back to a default when blank or unparseable. Reward,
                // pass minutes and age fall back to 10, and pass count to 8.
                val rewardMinValue = rewardMin.value.toIntOrNull() ?: 10
                val passMinValue = passMin.value.toIntOrNull() ?: 10
                val passMinBaseValue = passMin.value.toIntOrNull() ?: 10
                val ageValue = age.toIntOrNull() ?: 10
                val subjectValue = subject.value
                val passCountValue = passCount.value.toIntOrNull() ?: 8
                val repeatValue = if (daily.value) "daily" else "once"
                // A photo quest sends "photo_roulette" for both roulette and card styles and
                // "fixed" for fixed. A quiz quest passes the caller's rewardType through
                // unchanged.
                val rewardTypeValue = if (submitType.value != "quiz") {
                    if (photoStyle.value != "fixed") "photo_roulette" else "fixed"
                } else rewardType
                // The roulette ceiling is clamped after parsing. For example, "0" becomes 1, "99"
                // becomes 60, and blank becomes the default 10.
                val rouletteMaxValue = (rouletteMax.value.toIntOrNull() ?: 10).coerceIn(1, 60)
                // A photo quest carries no questions. A quiz quest sends the picked list, and that
                // list may be empty, which per the caption means automatic selection.
                val questionsValue = if (submitType.value != "quiz") {
                    emptyList()
                } else picked.value
                // The bonus mode comes from photoStyle only for a photo quest with roulette or
                // card style, which sends "roulette" or "cards". A quiz quest, or a fixed photo
                // quest, sends the bonusStyle choice instead.
                val photoBonusModeValue = if (submitType.value != "photo" || photoStyle.value == "fixed") {
                    bonusStyle.value
                } else photoStyle.value
                // Attempt and minute limits apply only to quiz quests, and a photo quest always
                // sends 0 for both. Blank quiz fields also become 0, which the on-screen hint
                // describes as no limit.
                val maxAttemptsValue = if (submitType.value != "quiz") {
                    0
                } else maxAttempts.value.toIntOrNull() ?: 0
                val maxMinutesCapValue = if (submitType.value != "quiz") {
                    0
                } else maxMinutes.value.toIntOrNull() ?: 0
                // Every value is computed before the form is built, so onConfirm receives one
                // consistent snapshot taken at the moment of the click.
                onConfirm(
                    QuestForm(
                        title = titleValue,
                        note = noteValue,
                        submitType = submitTypeValue,
                        rewardPkg = rewardAppKey,
                        rewardLabel = rewardAppLabel,
                        rewardMinutes = rewardMinValue,
                        passMinutes = passMinValue,
                        perfectMinutes = passMinBaseValue,
                        age = ageValue,
                        subject = subjectValue,
                        passCount = passCountValue,
                        repeat = repeatValue,
                        deadlineAt = deadline,
                        deadlineHour = hourValue,
                        rewardType = rewardTypeValue,
                        rouletteMax = rouletteMaxValue,
                        questions = questionsValue,
                        bonusStyle = photoBonusModeValue,
                        maxAttempts = maxAttemptsValue,
                        maxMinutes = maxMinutesCapValue,
                    )
                )
            }
        },
        weight = 1.4f,
        spacing = 24.dp,
        enabled = valid,
    )
}
