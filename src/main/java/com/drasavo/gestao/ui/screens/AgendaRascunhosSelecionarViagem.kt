/*
 * Callable object that passes the chosen trip and the detalhes state to setDetalhes, without
 * checking the loaded records.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class AgendaRascunhosSelecionarViagem(
    private val detalhes: MutableState<ViagemEntity?>
) : (ViagemEntity) -> Unit {
    override fun invoke(viagem: ViagemEntity) {
        setDetalhes(detalhes, viagem)
    }
}
