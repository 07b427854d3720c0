/*
 * Holds a bold 14 sp confirm label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object RotuloBotaoConfirmarNegrito {
  /**
   * Fixes size and weight rather than inheriting them from the button's text style.
   */
  public val confirmBoldButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Confirmar", fontSize = 14.sp, fontWeight = FontWeight.Bold)
  }
}
