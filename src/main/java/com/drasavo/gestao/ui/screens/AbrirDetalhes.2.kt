package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

/**
 * Click handler that shows this trip's details and clears any earlier error message.
 */
internal class AbrirDetalhes(
    private val v: ViagemEntity,
    private val detalhes: MutableState<ViagemEntity?>,
    private val erro: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        detalhes.value = v
        erro.value = null
    }
}
