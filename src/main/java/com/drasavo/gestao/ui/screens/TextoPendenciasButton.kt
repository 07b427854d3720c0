/*
 * Renders the label of the button that expands or collapses the pending-items list, depending on
 * mostrarPendencias. When collapsed it shows the count of pendenciasConferencia; when expanded it
 * shows a collapse text with no count.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable

import com.drasavo.gestao.domain.PreviaImportacao

/**
 * Exibe o contador de pendências para conferência.
 */
private class TextoPendenciasButton(
    private val previa: PreviaImportacao,
    private val mostrarPendencias: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (pendenciasExpandidas(mostrarPendencias)) {
                "Recolher pendências"
            } else {
                "Ver pendências (${previa.pendenciasConferencia.size})"
            }
        )
    }
}

/**
 * The value is read during composition, so the label recomposes when the flag changes.
 */
internal fun pendenciasExpandidas(mostrarPendencias: MutableState<Boolean>): Boolean = mostrarPendencias.value
