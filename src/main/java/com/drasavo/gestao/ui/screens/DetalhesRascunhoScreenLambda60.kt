package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object DetalhesRascunhoScreenLambda60 {
    @Suppress("UNUSED_VALUE")
    val lambda60: @Composable RowScope.() -> Unit =
        {
            Text("Voltar")
        }
}
