/*
 * Opens the platform date picker preset to the day held in the shared state. The picked date,
 * rebuilt as a LocalDate, goes to selecionar together with the callback and that same state.
 */
package com.drasavo.gestao.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarioAbrirSeletorData(
    private val contexto: Context,
    private val onSelecionarData: (String) -> Unit,
    private val dia: MutableState<LocalDate>
) : () -> Unit {
    /**
     * Each call builds a new dialog, so its preset follows dia as it is at call time. For example,
     * month index 2 from the picker becomes month 3 in the LocalDate.
     */
    override fun invoke() {
        // DatePicker months are zero-based
        DatePickerDialog(
            contexto,
            { _: DatePicker, year: Int, month: Int, day: Int ->
                LocalDate.of(year, month + 1, day).selecionar(onSelecionarData, dia)
            },
            dia.value.year,
            dia.value.monthValue - 1,
            dia.value.dayOfMonth
        ).show()
    }
}
