/*
 * Draws a text button labelled Voltar that calls the supplied onVoltar callback when tapped.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class WhatsAppConfigScreenButton(
    private val onVoltar: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onVoltar,
            content = { Text("Voltar") },
        )
    }
}
