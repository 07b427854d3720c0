/*
 * Shows what still needs checking for the trip by reading the pending-check field from a shared
 * ficha state and rendering it with padding and a fixed color.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.FichaComplementarViagem

// Conte\u00fado do texto de pend\u00eancia de confer\u00eancia
internal class PendenciaConferenciaContent(
    private val fichaState: MutableState<FichaComplementarViagem>
) {
    @Composable
    operator fun invoke() {
        // Reading fichaState.value inside the composable makes this text recompose whenever the
        // state is replaced, for example after the ficha is saved.
        Text(
            text = "O que falta conferir: ${fichaState.value.pendenciaConferencia}",
            modifier = Modifier.padding(10.dp),
            color = Color(0xFF7A4100),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
