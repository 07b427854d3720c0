/*
 * Draws one day cell of the calendar grid. It shows the day number and, below it, a count looked
 * up for that date in the map. The cell reads dia.value during composition, so it follows
 * selection changes. Comparing the cell's date with that value decides both the bold weight and
 * the count colour.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

internal class CalendarioCelulaDia(
    private val data: LocalDate,
    private val datas: Map<LocalDate, Int>,
    private val dia: MutableState<LocalDate>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = androidx.compose.ui.Modifier.padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = data.dayOfMonth.toString(),
                fontSize = 16.sp,
                fontWeight = if (data == dia.value) FontWeight.Bold else FontWeight.Normal,
                lineHeight = 21.sp
            )

            // A date missing from the map gets no second line, but a date mapped to 0 still shows
            // "0".
            val qtd = datas[data]
            if (qtd != null) {
                // The count is AzulAcao on the selected day and a fixed blue elsewhere. For
                // example, with datas = {d to 3}, the cell for d shows its day number over 3.
                Text(
                    text = qtd.toString(),
                    color = if (data == dia.value) AzulAcao else Color(0xFF0E4F9E),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 18.sp,
                    maxLines = 1
                )
            }
        }
    }
}
