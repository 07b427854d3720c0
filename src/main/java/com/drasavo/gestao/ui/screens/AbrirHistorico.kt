/*
 * Handler that shows the agenda in history mode with no date filter, by writing three shared
 * Compose state flags.
 */
package com.drasavo.gestao.ui.screens

internal class AbrirHistorico(
    private val telaAgenda: androidx.compose.runtime.MutableState<Boolean>,
    private val historico: androidx.compose.runtime.MutableState<Boolean>,
    private val dataFiltro: androidx.compose.runtime.MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        telaAgenda.value = true
        historico.value = true
        dataFiltro.value = null
    }
}
