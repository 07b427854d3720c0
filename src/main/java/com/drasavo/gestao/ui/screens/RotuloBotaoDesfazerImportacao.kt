/*
 * Holds the undo-last-import button label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object RotuloBotaoDesfazerImportacao {
  /**
   * Sets only a 15 sp size; weight comes from the surrounding text style.
   */
  public val undoImportButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Desfazer última importação", fontSize = 15.sp)
  }
}
