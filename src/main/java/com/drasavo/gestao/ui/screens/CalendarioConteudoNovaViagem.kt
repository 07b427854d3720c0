/*
 * RowScope content that shows "+ Nova viagem" in bold. The plus sign is part of the text, not a
 * separate icon.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val calendarioConteudoNovaViagem: @Composable RowScope.() -> Unit = {
    Text("+ Nova viagem", fontWeight = FontWeight.Bold)
}
