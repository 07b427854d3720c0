/*
 * Callable object that copies the calendar date into the filter date, then passes false for the
 * calendar and true for the agenda. It then passes null as the selected trip and true for
 * formAberto.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class AgendaRascunhosFecharFormulario(
    private val dataCalendario: MutableState<String>,
    private val dataFiltro: MutableState<String?>,
    private val telaCalendario: MutableState<Boolean>,
    private val telaAgenda: MutableState<Boolean>,
    private val selecionado: MutableState<ViagemEntity?>,
    private val formAberto: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The filter receives whatever date the calendar currently holds.
        setDataFiltro(dataFiltro, getDataCalendario(dataCalendario))
        setTelaCalendario(telaCalendario, false)
        setTelaAgenda(telaAgenda, true)
        setSelecionado(selecionado, null)
        setFormAberto(formAberto, true)
    }
}
