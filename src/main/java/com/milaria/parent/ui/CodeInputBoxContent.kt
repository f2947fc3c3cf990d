/*
 * Renders a fixed row of eight single-character cells showing the given code string, sizing the
 * cells from the width of a BoxWithConstraints scope. Fill, outline and text colors all come from
 * MaterialTheme's color scheme. Characters past the eighth are not shown.
 */
package com.milaria.parent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Eight code cells in two groups of four; the next cell to fill gets the primary outline.
internal class CodeInputBoxContent(private val code: String) {
    @Composable
    operator fun invoke(receiver: BoxWithConstraintsScope) {
        // The gaps between cells total 48dp (six 6dp spacers plus one 12dp spacer), so the rest of
        // the width is split eight ways and capped at 34dp; for example, a maxWidth of 300dp gives
        // (300 - 48) / 8 = 31.5dp per cell.
        val boxWidth = minOf(34.dp, (receiver.maxWidth - 48.dp) / 8)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With the cap at 7, the primary outline stays on the last cell once the code has
            // eight or more characters, and an empty code highlights cell 0.
            val filledCount = code.length.coerceAtMost(7)
            for (i in 0 until 8) {
                // Index 4 starts the second group, so it gets the wider gap, and index 0 gets no
                // gap at all.
                if (i == 4) {
                    Spacer(Modifier.width(12.dp))
                } else if (i > 0) {
                    Spacer(Modifier.width(6.dp))
                }
                // getOrNull returns null for cells past the end of the code, so those cells stay
                // empty and unfilled instead of throwing.
                val ch = code.getOrNull(i)
                val cellFillColor = if (ch != null) {
                    MaterialTheme.colorScheme.surface
                } else {
                    MaterialTheme.colorScheme.background
                }
                val borderColor = if (i == filledCount) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.outline
                }
                // Clipping comes before the background so the fill is rounded to the same shape
                // the border draws.
                Box(
                    modifier = Modifier
                        .size(boxWidth, 48.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(cellFillColor)
                        .border(1.5.dp, borderColor, RoundedCornerShape(9.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Empty cells draw no Text, so only the fill and outline show.
                    if (ch != null) {
                        Text(
                            text = ch.toString(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
