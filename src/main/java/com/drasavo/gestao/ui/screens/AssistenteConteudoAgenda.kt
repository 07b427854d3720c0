/*
 * Composable lambda with a RowScope receiver that draws the fixed label "Agenda" at 14 sp inside
 * any Row-scoped slot.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val assistenteConteudoAgenda: @Composable RowScope.() -> Unit = {
    Text("Agenda", fontSize = 14.sp)
}
