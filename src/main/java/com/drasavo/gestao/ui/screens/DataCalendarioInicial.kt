/*
 * Builds the calendar's starting state: today's date in the São Paulo time zone, in ISO
 * year-month-day form, wrapped in Compose state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.ZoneId

internal object DataCalendarioInicial : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        mutableStateOf(LocalDate
            .now(ZoneId.of("America/Sao_Paulo"))
            .toString())
}
