/*
 * Renders the label of the button that confirms the import. While importandoLote is true it shows
 * a saving message; otherwise it shows the number of new trips in the preview, e.g. "Confirmar
 * carga (4)" for four.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable

import com.drasavo.gestao.domain.PreviaImportacao

private class TextoConfirmarCargaButton(
    private val previa: PreviaImportacao,
    private val importandoLote: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (isImportandoLote(importandoLote)) {
                "Gravando..."
            } else {
                "Confirmar carga (${previa.novas.size})"
            }
        )
    }
}

internal fun isImportandoLote(importandoLote: MutableState<Boolean>): Boolean = importandoLote.value
