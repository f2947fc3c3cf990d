package com.milaria.parent.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// Re-runs the text field with its captured arguments when its scope is recomposed.
class TextFieldRecomposeLambda(
    val value: String,
    val onValueChange: Function1<String, Unit>,
    val modifier: Modifier,
    val placeholder: String,
    val height: Float,
    val cornerRadius: Float,
    val horizontalPadding: Float,
    val fontSize: Long,
    val fontWeight: FontWeight,
    val containerColor: Long,
    val textColor: Long,
    val borderWidth: Float,
    val borderColor: Long,
    val singleLine: Boolean,
    val enabled: Boolean,
    val testTag: String,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Only updatedChanged comes from the current recomposition. The captured arguments and the
     * changed, changed1 and defaults flags are passed exactly as they were when this object was
     * built, so the re-run sees the same inputs.
     */
    override fun invoke(composer: Composer, updatedChanged: Int) {
        return recomposeTextField(value, onValueChange, modifier, placeholder, height, cornerRadius, horizontalPadding, fontSize, fontWeight, containerColor, textColor, borderWidth, borderColor, singleLine, enabled, testTag, changed, changed1, defaults, composer, updatedChanged)
    }
}
