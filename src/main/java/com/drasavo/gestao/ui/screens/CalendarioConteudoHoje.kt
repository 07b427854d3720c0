/*
 * RowScope content that shows the default-styled label "Hoje", with no behaviour attached.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val calendarioConteudoHoje: @Composable RowScope.() -> Unit = {
    Text("Hoje")
}
