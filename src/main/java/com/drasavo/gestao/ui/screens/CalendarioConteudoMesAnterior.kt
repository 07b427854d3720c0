/*
 * RowScope content that draws a single "‹" glyph at 22 sp, larger than the 14 sp text labels.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val calendarioConteudoMesAnterior: @Composable RowScope.() -> Unit = {
    Text("‹", fontSize = 22.sp)
}
