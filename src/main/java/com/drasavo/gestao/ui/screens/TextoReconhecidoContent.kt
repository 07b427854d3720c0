/*
 * Composable lambda object that shows the recognized voice-test text, quoted and bold, with 12 dp
 * padding.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Trecho do conteúdo da tela de configurações. */
internal class TextoReconhecidoContent(
    private val textoTesteVoz: MutableState<String>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // textoTesteVoz.value is read inside invoke, so Compose redraws this line whenever that
        // state changes.
        Text(
            "Texto reconhecido: \"${textoTesteVoz.value}\"",
            modifier = Modifier.padding(12.dp),
            fontWeight = FontWeight.Bold,
        )
    }
}
