/*
 * Draws the toggle button label for a vehicle: "Arquivar" while active, "Reativar" once archived,
 * each in its own color, mirroring the archive action's flip.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.drasavo.gestao.data.local.VeiculoFrotaItem

@Composable
internal fun TelaMaisOpcoesEstruturadaArquivarLabel(v: VeiculoFrotaItem) {
    Text(
        if (v.ativo) "Arquivar" else "Reativar",
        color = if (v.ativo) Color(0xFFB52D43) else Color(0xFF0E4F9E),
        fontWeight = FontWeight.Bold
    )
}
