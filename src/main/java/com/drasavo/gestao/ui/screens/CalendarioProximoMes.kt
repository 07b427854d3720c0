/*
 * Moves the selection forward one month from the current day via CalendarioLocalLogica.moverMes
 * with 1. The result then passes through selecionar with the callback and the shared state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.domain.CalendarioLocalLogica
import java.time.LocalDate

internal class CalendarioProximoMes(
    private val dia: MutableState<LocalDate>,
    private val onSelecionarData: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        CalendarioLocalLogica.moverMes(dia.value, 1L).selecionar(onSelecionarData, dia)
    }
}
