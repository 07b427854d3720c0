/*
 * Renders an itinerary point as one bold capital letter in the institutional blue, filling
 * whatever space the caller gives.
 */
package com.drasavo.gestao.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.ui.theme.VepcTokens

/** Selo do ponto do itinerário: a inicial do tipo do ponto, centralizada no espaço que o chamador dá. */
@Composable
fun PontoBadge(ponto: PontoItinerarioEntity) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Example: "parada" shows as "P". An empty tipo yields an empty string, so nothing is
        // drawn.
        Text(ponto.tipo.take(1).uppercase(), color = VepcTokens.AzulInstitucional, fontWeight = FontWeight.Bold)
    }
}
