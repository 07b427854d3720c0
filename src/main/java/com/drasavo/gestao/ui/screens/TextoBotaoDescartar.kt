/*
 * Renders the gray label of the discard button, which changes to a waiting text while processing.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class TextoBotaoDescartar(
    private val emProcessamento: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The RowScope argument goes unused, and only emProcessamento picks the text.
        Text(
            text = if (emProcessamento) "Aguarde..." else "Descartar",
            color = Color.Gray
        )
    }
}
