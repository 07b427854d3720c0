/*
 * Handler that opens the agenda and its form. Clearing selecionado before setting formAberto means
 * the form opens with no trip selected.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirFormularioNovo(
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val selecionado: androidx.compose.runtime.MutableState<ViagemEntity?>,
    private val formAberto: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        telaAgenda.value = true
        selecionado.value = null
        formAberto.value = true
    }
}
