/*
 * Holds the edit button label as a reusable composable.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Rótulo do botão "Editar". */
internal object RotuloBotaoEditar {
  /**
   * Semibold 15 sp, the same size and weight as the CSV import label.
   */
  public val editButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Editar", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }
}
