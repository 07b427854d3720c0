/*
 * Holds the bold "Cancelar esta viagem?" heading as a composable lambda without a receiver, the
 * shape Material3 dialog title slots take.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionName")
internal object TituloCancelarViagem {
    @Suppress("UNUSED_VALUE")
    val conteudo: @Composable () -> Unit =
        {
            Text(text = "Cancelar esta viagem?", fontWeight = FontWeight.Bold)
        }
}
