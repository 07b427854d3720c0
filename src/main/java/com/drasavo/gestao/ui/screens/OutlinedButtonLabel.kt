/*
 * Picks the form-toggle button's text from the two editor states. It shows "Adicionar ponto ao
 * itinerário" only when no new point is open and no point is being edited, and "Fechar formulário
 * do ponto" otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

import com.drasavo.gestao.data.model.PontoItinerarioEntity

// Rótulo do botão que abre ou fecha o formulário do ponto
@Composable
fun RowScope.OutlinedButtonLabel(
    novoPontoState: MutableState<Boolean>,
    editarPontoState: MutableState<PontoItinerarioEntity?>
) {
    val novoPonto by novoPontoState
    val editarPonto by editarPontoState
    // Both states are read, so after clearEditorAction resets them the text returns to the add
    // label.
    Text(
        if (!novoPonto && editarPonto == null) "Adicionar ponto ao itinerário"
        else "Fechar formulário do ponto"
    )
}
