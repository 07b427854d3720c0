/*
 * Draws the label "Voz" at the default text size inside any RowScope content slot.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val assistenteConteudoVoz: @Composable RowScope.() -> Unit = {
    Text("Voz")
}
