/*
 * Shows a confirmation dialog for reopening a quest while the shared reopening state holds one. It
 * mirrors the delete dialog, but its confirm button keeps the default color. Confirm calls
 * onReopen with the quest id and then clears the state. Cancel and an outside dismiss only clear
 * it.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milaria.parent.data.ParentQuest

private class QuestReopenDialogContent(
    private val quest: ParentQuest,
    private val onReopen: (questId: String) -> Unit,
    private val reopening: MutableState<ParentQuest?>,
) {
    @Composable
    fun ColumnScope.Content() {
        LkDialogTitle("‘${quest.title}’ 숙제를 다시 낼까요?")
        // The body text is built from the quest's title, its subject label and its deadlineHour.
        // It is fixed when the dialog composes from the captured quest.
        LkConfirmBody(
            body = "‘${quest.title}’(${subjectLabel(quest.subject)})의 도전 횟수와 받은 시간이 0으로 돌아가요. " +
                "마감이 지났으면 다음 ${quest.deadlineHour}시까지로 다시 열려요. 아이가 이미 받은 시간은 그대로예요.",
        )
        LkDialogButtons(
            dismissLabel = "취소",
            onDismiss = { reopening.value = null },
            confirmLabel = "다시 내기",
            onConfirm = {
                onReopen(quest.id)
                reopening.value = null
            },
        )
    }
}

/** 다시 낼 숙제가 정해져 있으면 확인 대화상자를 띄운다. */
@Composable
internal fun QuestReopenDialog(reopening: MutableState<ParentQuest?>, onReopen: (questId: String) -> Unit) {
    // A null state returns before LkDialog, so nothing is composed until a quest is chosen.
    val quest = reopening.value ?: return
    LkDialog({ reopening.value = null }) { with(QuestReopenDialogContent(quest, onReopen, reopening)) { Content() } }
}
