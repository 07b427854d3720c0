/*
 * Label for a period filter option, drawn bold when its name equals the selected period and at
 * medium weight otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("unused")
internal class PeriodoFiltroText(private val nome: String, private val periodo: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Text(
            nome,
            fontSize = 14.sp,
            fontWeight = if (periodo.value == nome) FontWeight.Bold else FontWeight.Medium
        )
    }
}
