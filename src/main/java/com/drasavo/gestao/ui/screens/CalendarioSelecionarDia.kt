/*
 * Binds one fixed date to the callback and shared state, so a grid cell's action applies exactly
 * that date through selecionar.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarioSelecionarDia(
    private val data: LocalDate,
    private val onSelecionarData: (String) -> Unit,
    private val dia: MutableState<LocalDate>
) : () -> Unit {
    override fun invoke() {
        data.selecionar(onSelecionarData, dia)
    }
}
