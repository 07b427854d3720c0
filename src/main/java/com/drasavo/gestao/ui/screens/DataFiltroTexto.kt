/*
 * Row label for the date filter. It shows the chosen date passed through dataBrasileira, or a
 * prompt to pick a date when the filter is null.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.DataFiltroTexto(
    dataFiltro: MutableState<String?>
) {
    // Reading the state here makes the label recompose whenever the filter changes.
    val data = dataFiltro.value
    val texto = data?.let { "Data filtrada: ${dataBrasileira(it)}" } ?: "Escolher data no calendário"

    Text(
        text = texto,
        fontSize = 15.sp
    )
}
