/*
 * Draws the route card body: a heading, the trip's origin and destination, and, when data exists,
 * a highlighted box with the first boarding point of the outbound itinerary. Trip and itinerary
 * both come from shared state, so a change to either recomposes the card.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity

// Conte\u00fado do card com resumo de rota/embarque da ida
internal class RotaCardContent(
    private val viagemState: MutableState<ViagemEntity>,
    private val idaState: MutableState<List<PontoItinerarioEntity>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Rota e Embarque",
                color = AzulAcao,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = "Origem: ${viagemState.value.origem}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Text(
                text = "Destino: ${viagemState.value.destino}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Takes the first point in list order that is typed as boarding (ignoring case) or has
            // order 1. List order decides, so a boarding point listed before the order-1 point is
            // chosen even if its own order is higher.
            val primeiroEmbarque = idaState.value.firstOrNull {
                it.tipo.equals("embarque", ignoreCase = true) || it.ordem == 1
            }
            if (primeiroEmbarque != null) {
                // Null or blank name and address are dropped, so only the parts that exist are
                // shown. With name "Praça" and address "Rua A" the text becomes "Praça — Rua A".
                val partes = listOf(
                    primeiroEmbarque.nomeLocal,
                    primeiroEmbarque.endereco
                ).filter { !it.isNullOrBlank() }

                val texto = partes.joinToString(" — ")
                // If both parts were dropped, the joined text is empty and the whole boarding box
                // is skipped.
                if (texto.isNotBlank()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFF0F4FA)
                    ) {
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("1° Embarque", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            Text(texto, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
