/*
 * Supplies the label for the draft-confirm button as RowScope content. It shows "Confirmando..."
 * while confirmandoViagem reports true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class RotuloConfirmarViagemRascunho(private val confirmandoViagem: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The flag is read during composition, so the label updates when the state changes.
        Text(if (getConfirmandoViagem(confirmandoViagem)) "Confirmando..." else "Confirmar viagem", fontWeight = FontWeight.Bold)
    }
}
