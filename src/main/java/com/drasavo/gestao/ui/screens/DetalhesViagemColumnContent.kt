/*
 * Renders the trip header: the client name, a wrapping row with a situation badge and a
 * sync-status badge, then the departure line and, when a return date exists, the return line. All
 * trip fields come from viagemState through one delegate read, while the sync status arrives as a
 * separate parameter and is drawn by StatusSincronizacaoLabel.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.local.StatusSincronizacaoViagem
import com.drasavo.gestao.data.model.ViagemEntity

// Conteúdo do card de cabeçalho da viagem
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.DetalhesViagemColumnContent(
    viagemState: MutableState<ViagemEntity>,
    statusSinc: StatusSincronizacaoViagem
) {
    // Reading through the delegate subscribes this composable to viagemState, so assigning a new
    // ViagemEntity to it recomposes every text below.
    val viagem by viagemState
        // The inner column's 16dp padding and 8dp spacing set the gaps between the name, the badge
        // row and the date lines.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Nome do cliente
            Text(
                text = viagem.clienteNome,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp
            )

            // FlowRow wraps the badges onto a second line, 4dp apart, when they don't fit the
            // width. The situation colour matches only the exact lowercase strings listed, so
            // "Realizada" or any unlisted value takes the else colour.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Badge de situação
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = when (viagem.situacao) {
                        "realizada" -> Color(0xFFE0F2F1)
                        "cancelada", "cancelado" -> Color(0xFFFFEBEE)
                        "confirmada", "confirmado", "agendada" -> Color(0xFFE8F5E9)
                        else -> Color(0xFFFFF4E5)
                    }
                ) {
                    // Only the first character is uppercased, so "agendada" shows as "Agendada",
                    // and an empty situacao gives an empty badge.
                    Text(
                        text = viagem.situacao.replaceFirstChar { it.uppercase() },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }

                // Rótulo do status de sincronização
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFFEAF3FF)
                ) {
                    // The sync badge shows whatever the situation is. Its text, colour and padding
                    // come from StatusSincronizacaoLabel, and this Surface supplies its
                    // background.
                    StatusSincronizacaoLabel(statusSinc)
                }
            }

            // Data e hora da saída
            Text(
                text = "Saída: ${dataBrasileira(viagem.dataSaida)}" +
                        (viagem.horaSaida?.let { " às $it" } ?: " (horário a conferir)"),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Retorno (se houver)
            val dataRetorno = viagem.dataRetorno
            // A null or blank return date hides the whole line. In contrast, a missing departure
            // time still adds the "(horário a conferir)" note.
            if (!dataRetorno.isNullOrBlank()) {
                // With no return time, nothing is appended, so horaRetorno "14:00" gives "Retorno:
                // <date> às 14:00" and null gives only the date.
                Text(
                    text = "Retorno: ${dataBrasileira(dataRetorno)}" +
                            (viagem.horaRetorno?.let { " às $it" } ?: ""),
                    color = Color(0xFF42516A),
                    fontSize = 15.sp
                )
            }
        }
}
