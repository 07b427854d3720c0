/*
 * Shows a row button's label, picked by the editandoFicha flag: the close text while editing,
 * otherwise the edit text.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DetalhesRascunhoEditButtonLabel(
    private val editandoFicha: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading value during composition makes the label recompose whenever the flag changes.
        Text(if (editandoFicha.value) "Fechar edição de dados complementares" else "Editar contato, passageiros e veículos")
    }
}
