package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object DetalhesRascunhoScreenLambda9 {
    @Suppress("UNUSED_VALUE")
    val lambda9: @Composable RowScope.() -> Unit =
        {
            Text("Cancelar")
        }
}
