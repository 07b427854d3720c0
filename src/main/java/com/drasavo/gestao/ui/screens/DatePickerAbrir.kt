/*
 * Opens the platform date picker preset to the current filter date. On confirmation, it writes the
 * chosen day back into the filter state as an ISO yyyy-MM-dd string.
 */
package com.drasavo.gestao.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import android.widget.DatePicker
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId

@Suppress("unused")
internal class DatePickerAbrir(private val columnScope: ColumnScope, private val contextoCalendario: Context, private val dataFiltro: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Falls back to today when no valid filter date is set
        val data = try {
            // A null or malformed value throws here, so either case lands in the fallback below.
            LocalDate.parse(dataFiltro.value)
        } catch (e: Throwable) {
            // Today is taken in the São Paulo zone, not the device's zone.
            LocalDate.now(ZoneId.of("America/Sao_Paulo"))
        }

        // DatePicker months are zero-based
        DatePickerDialog(
            contextoCalendario,
            DatePickerDialog.OnDateSetListener { datePicker: DatePicker?, ano: Int, mes: Int, dia: Int ->
                dataFiltro.value = LocalDate.of(ano, mes + 1, dia).toString()
            },
            data.year,
            data.monthValue - 1,
            data.dayOfMonth
        ).show()
    }
}
