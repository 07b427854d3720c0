/*
 * Click handler that picks its trip for the form: it sets the selected trip, opens the form and
 * clears any earlier error in one call.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class SelecionarParaFormulario(
    private val v: ViagemEntity,
    private val selecionado: MutableState<ViagemEntity?>,
    private val formAberto: MutableState<Boolean>,
    private val erro: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selecionado.value = v
        formAberto.value = true
        erro.value = null
    }
}
