/*
 * Holds the plain "Voltar" label as a composable lambda; with no weight or color set, theme
 * defaults apply.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object ConteudoBotaoVoltar {
    @Suppress("UNUSED_VALUE")
    val conteudo: @Composable RowScope.() -> Unit =
        {
            Text("Voltar")
        }
}
