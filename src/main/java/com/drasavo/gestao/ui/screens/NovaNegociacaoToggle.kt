/*
 * Callback that copies the toggle's new on/off value into the shared novaNegociacao state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class NovaNegociacaoToggle(private val novaNegociacao: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(ativo: Boolean) {
        novaNegociacao.value = ativo
    }
}
