/*
 * Renders the label of the trips button. It reads its flag through itensExpandidos, the same
 * reader that AlternarMostrarItens uses. When collapsed it shows "Conferir viagens" with the count
 * of new trips; when expanded it shows "Recolher viagens".
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable

import com.drasavo.gestao.domain.PreviaImportacao

/**
 * Exibe o contador de viagens novas para conferência.
 */
private class TextoViagensButton(
    private val previa: PreviaImportacao,
    private val mostrarItens: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (itensExpandidos(mostrarItens)) {
                "Recolher viagens"
            } else {
                "Conferir viagens (${previa.novas.size})"
            }
        )
    }
}
