/*
 * Builds the entries of a trip's more-options dropdown. An entry appears only when its action
 * callback is non-null. Clicking an entry closes the menu and raises the matching
 * confirmation-dialog flag, so the action itself is never run here.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

internal class MenuMaisOpcoesContent(
    private val acaoCancelar: (() -> Unit)?,
    private val acaoExcluir: (() -> Unit)?,
    private val viagem: MutableState<ViagemEntity>,
    private val menuMaisOpcoes: MutableState<Boolean>,
    private val mostrarDialogCancelar: MutableState<Boolean>,
    private val mostrarDialogExcluir: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Cancel is hidden once situacao is exactly cancelada or cancelado; a different casing
        // such as Cancelada still shows it.
        if (acaoCancelar != null && viagem.value.situacao !in setOf(
                "cancelada",
                "cancelado"
            )
        ) {
            DropdownMenuItem(
                text = MenuViagemRascunhoRotulos.cancelar,
                onClick = { menuMaisOpcoes.value = false;mostrarDialogCancelar.value = true })
        }; if (acaoExcluir != null) {
            DropdownMenuItem(
                text = MenuViagemRascunhoRotulos.excluir,
                onClick = { menuMaisOpcoes.value = false;mostrarDialogExcluir.value = true })
        }
    }
}
