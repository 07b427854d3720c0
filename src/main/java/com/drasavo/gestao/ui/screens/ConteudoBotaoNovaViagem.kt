/*
 * Provides the content for the new-trip button: a 22 dp plus icon, an 8 dp gap and a bold 17 sp
 * label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Conteúdo do botão "Nova viagem". */
internal object ConteudoBotaoNovaViagem {
  /**
   * Its RowScope receiver lets it fill a Material 3 Button content slot; the icon has no content
   * description, so screen readers announce only the text.
   */
  public val newTripButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null, Modifier.size(22.dp))
    Spacer(Modifier.width(8.dp))
    Text("Nova viagem", fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }
}
