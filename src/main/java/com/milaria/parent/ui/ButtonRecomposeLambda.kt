package com.milaria.parent.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// Re-runs the button with its captured arguments when its scope is recomposed.
class ButtonRecomposeLambda(
    val text: String,
    val onClick: Function0<Unit>,
    val modifier: Modifier,
    val enabled: Boolean,
    val height: Float,
    val cornerRadius: Float,
    val fontSize: Long,
    val fontWeight: FontWeight,
    val containerColor: Long,
    val contentColor: Long,
    val borderWidth: Float,
    val borderColor: Long,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * On recomposition, the captured text, onClick and styling are forwarded unchanged with the
     * stored changed, changed1 and defaults flags. Only updatedChanged is supplied fresh by the
     * caller.
     */
    override fun invoke(composer: Composer, updatedChanged: Int) {
        return recomposeButton(text, onClick, modifier, enabled, height, cornerRadius, fontSize, fontWeight, containerColor, contentColor, borderWidth, borderColor, changed, changed1, defaults, composer, updatedChanged)
    }
}
