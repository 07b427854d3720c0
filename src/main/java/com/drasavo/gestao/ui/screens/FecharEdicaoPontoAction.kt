package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.PontoItinerarioEntity

/**
 * Closes whichever form is open. Afterwards editarPonto is always null, so both forms are never
 * open together.
 */
internal class FecharEdicaoPontoAction(private val novoPonto: MutableState<Boolean>, private val editarPonto: MutableState<PontoItinerarioEntity?>) : Function0<Unit> {
    override fun invoke() {
        // Com uma edição aberta, apenas fecha; senão alterna o formulário de novo ponto
        novoPonto.value = !novoPonto.value && editarPonto.value == null
        editarPonto.value = null
    }
}
