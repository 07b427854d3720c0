/*
 * Callable object that always stores the chosen date as the calendar date, and also as the filter
 * date only when getTelaAgenda returns true.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosSelecionarData(
    private val dataCalendario: MutableState<String>,
    private val telaAgenda: MutableState<Boolean>,
    private val dataFiltro: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(data: String) {
        setDataCalendario(dataCalendario, data)
        if (getTelaAgenda(telaAgenda)) setDataFiltro(dataFiltro, data)
    }
}
