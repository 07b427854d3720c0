/*
 * Shows a trip's situacao as a small bold status label with padding. The display text is derived
 * from the raw value, while the color is chosen by matching the raw value itself.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.model.ViagemEntity

internal class SituacaoTexto(
    private val viagem: MutableState<ViagemEntity>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Every underscore becomes a space and only the first character is uppercased, so
        // em_andamento is shown as Em andamento.
        val label = viagem.value.situacao.replace('_', ' ').replaceFirstChar { it.uppercase() }
        // The color match is exact and case-sensitive, so any value not listed, including a
        // capitalised variant, takes the else color.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = when (viagem.value.situacao) {
                "cancelada", "cancelado" -> Color(0xFFC62828)
                "realizada" -> Color(0xFF00695C)
                "confirmada", "confirmado", "agendada" -> Color(0xFF1B5E20)
                else -> Color(0xFFB36A00)
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
