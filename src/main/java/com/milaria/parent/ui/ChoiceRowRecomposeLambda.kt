package com.milaria.parent.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Re-runs the choice row with its captured arguments when its scope is recomposed.
class ChoiceRowRecomposeLambda(
    val items: List<String>,
    val selectedIndex: Int,
    val onSelect: Function1<Int, Unit>,
    val labels: List<String>,
    val modifier: Modifier,
    val height: Float,
    val cornerRadius: Float,
    val spacing: Float,
    val padding: Float,
    val accentColor: Long,
    val enabled: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Only updatedChanged comes from the current recomposition. Every captured argument, including
     * selectedIndex and the three flag words, is forwarded as stored.
     */
    override fun invoke(composer: Composer, updatedChanged: Int) {
        return recomposeChoiceRow(items, selectedIndex, onSelect, labels, modifier, height, cornerRadius, spacing, padding, accentColor, enabled, changed, changed1, defaults, composer, updatedChanged)
    }
}
