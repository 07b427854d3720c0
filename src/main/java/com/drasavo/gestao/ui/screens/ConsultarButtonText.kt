/*
 * Button label that shows an ellipsis while the chat state is loading.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun RowScope.ConsultarButtonText(estado: State<EstadoUiChatIa>) {
    // Reading estado.value here recomposes the label when the loading flag changes.
    Text(
        text = if (estado.value.carregando) "..." else "Consultar"
    )
}
