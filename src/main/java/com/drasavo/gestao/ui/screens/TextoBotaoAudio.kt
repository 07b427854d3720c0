/*
 * Bold button label that shows "Parar áudio" while the playback flag is true and "Ouvir áudio"
 * otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class TextoBotaoAudio(
    private val reproduzindoAudio: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading reproduzindoAudio.value during composition makes the label recompose whenever
        // playback starts or stops.
        Text(
            text = if (reproduzindoAudio.value) "Parar áudio" else "Ouvir áudio",
            fontWeight = FontWeight.Bold
        )
    }
}
