/*
 * Holds a plain confirm button label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RotuloBotaoConfirmar {
  /**
   * Takes its size and weight from the inherited text style, unlike the bold 14 sp variant.
   */
  public val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Confirmar")
  }
}
