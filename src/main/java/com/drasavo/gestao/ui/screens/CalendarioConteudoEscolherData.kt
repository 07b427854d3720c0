/*
 * RowScope content that shows the default-styled label "Escolher data", with no click handling of
 * its own.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val calendarioConteudoEscolherData: @Composable RowScope.() -> Unit = {
    Text("Escolher data")
}
