/*
 * Shows a confirmation dialog for deleting a quest while the shared deleting state holds one.
 * QuestDeleteDialog returns early on null and otherwise wraps QuestDeleteDialogContent in
 * LkDialog. Cancel, an outside dismiss and confirm all clear that state to null, which closes the
 * dialog. Only confirm also calls onDelete.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.milaria.parent.data.ParentQuest

private class QuestDeleteDialogContent(
    private val quest: ParentQuest,
    private val onDelete: (questId: String) -> Unit,
    private val cs: ColorScheme,
    private val deleting: MutableState<ParentQuest?>,
) {
    @Composable
    fun ColumnScope.Content() {
        LkDialogTitle("숙제를 삭제할까요?")
        LkConfirmBody(
            body = "‘${quest.title}’ 숙제가 아이 화면에서 사라져요. 되돌릴 수 없습니다.",
        )
        // On confirm, the id comes from the quest captured when the dialog opened, and the state
        // is cleared only after onDelete has run.
        LkDialogButtons(
            dismissLabel = "취소",
            onDismiss = { deleting.value = null },
            confirmLabel = "삭제",
            onConfirm = {
                onDelete(quest.id)
                deleting.value = null
            },
            confirmContainerColor = cs.error,
        )
    }
}

/** 지울 숙제가 정해져 있으면 확인 대화상자를 띄운다. */
@Composable
internal fun QuestDeleteDialog(deleting: MutableState<ParentQuest?>, onDelete: (questId: String) -> Unit, cs: ColorScheme) {
    val quest = deleting.value ?: return
    LkDialog({ deleting.value = null }) { with(QuestDeleteDialogContent(quest, onDelete, cs, deleting)) { Content() } }
}
