/*
 * Holds the bold "Registrar lançamento" label as a composable lambda with a RowScope receiver, so
 * it fits a Material3 button's content slot.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionName")
internal object ConteudoBotaoRegistrarLancamento {
    @Suppress("UNUSED_VALUE")
    val conteudo: @Composable RowScope.() -> Unit =
        {
            Text(text = "Registrar lançamento", fontWeight = FontWeight.Bold)
        }
}
