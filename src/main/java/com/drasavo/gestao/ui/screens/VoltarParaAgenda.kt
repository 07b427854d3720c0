/*
 * Handler that returns to the current agenda view: it shows the agenda, leaves history mode and
 * drops any date filter.
 */
package com.drasavo.gestao.ui.screens

internal class VoltarParaAgenda(
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val historico: androidx.compose.runtime.MutableState<Boolean>,
    private val dataFiltro: androidx.compose.runtime.MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        telaAgenda.value = true
        historico.value = false
        dataFiltro.value = null
    }
}
