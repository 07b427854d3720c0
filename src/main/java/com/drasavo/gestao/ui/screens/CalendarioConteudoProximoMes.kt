/*
 * RowScope content that draws a single "›" glyph at 22 sp, the same size as the previous-month
 * arrow.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val calendarioConteudoProximoMes: @Composable RowScope.() -> Unit = {
    Text("›", fontSize = 22.sp)
}
