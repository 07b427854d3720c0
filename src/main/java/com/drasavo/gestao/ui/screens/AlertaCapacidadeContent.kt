/*
 * Renders a vehicle-capacity alert message as bold 14sp text with fixed padding and color. Callers
 * create it with the message and then call the instance inside a composition.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Conte\u00fado do alerta de capacidade de ve\u00edculo
internal class AlertaCapacidadeContent(
    private val alertaCapacidadeDetalhe: String
) {
    @Composable
    operator fun invoke() {
        Text(
            text = alertaCapacidadeDetalhe,
            modifier = Modifier.padding(10.dp),
            color = Color(0xFFB25900),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
