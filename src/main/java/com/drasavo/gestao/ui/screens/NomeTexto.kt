/*
 * Composable wrapper that draws a name as 14 sp text on a single line that never wraps.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class NomeTexto(
    private val nome: String
) {
    @Composable
    operator fun invoke() {
        Text(nome, fontSize = 14.sp, softWrap = false, maxLines = 1)
    }
}
