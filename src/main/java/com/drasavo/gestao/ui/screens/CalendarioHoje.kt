/*
 * Selects today's date as seen in the America/Sao_Paulo zone, not the device's zone, and applies
 * it through selecionar.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

internal class CalendarioHoje(
    private val onSelecionarData: (String) -> Unit,
    private val dia: MutableState<LocalDate>
) : () -> Unit {
    override fun invoke() {
        LocalDate.now(ZoneId.of("America/Sao_Paulo")).selecionar(onSelecionarData, dia)
    }
}
