/*
 * Renders, inside a row, a semibold label for opening the trip related to the notified trip,
 * followed by that trip's client name.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirViagemRelacionadaLabel(
   private val vNotif: ViagemEntity,
) {
   @Composable
   fun RowScope.invoke() {
      Text(text = "Abrir viagem relacionada: " + vNotif.clienteNome, fontWeight = FontWeight.SemiBold);
   }
}
