/*
 * Holds the bold white "Marcar como realizada" button label as a composable lambda.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionName")
internal object ConteudoBotaoMarcarRealizada {
    @Suppress("UNUSED_VALUE")
    val conteudo: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Marcar como realizada",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
}
