/*
 * Click handler that opens the calendar screen, seeding the calendar's date from the active filter
 * date.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class CalendarioAbrirClick(private val dataFiltro: MutableState<String?>, private val dataCalendario: MutableState<String>, private val telaCalendario: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // When no filter date is set, the calendar keeps the date it already had.
        dataCalendario.value = dataFiltro.value ?: dataCalendario.value
        telaCalendario.value = true
    }
}
