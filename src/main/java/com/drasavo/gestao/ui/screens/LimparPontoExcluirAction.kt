/*
 * Clears the point chosen for deletion by setting its state to null, as a no-argument callback.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class LimparPontoExcluirAction(private val excluirPonto: MutableState<com.drasavo.gestao.data.model.PontoItinerarioEntity?>) : (() -> Unit) {
    override fun invoke() = definirPontoExcluir(excluirPonto, null)
}
