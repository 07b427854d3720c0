/*
 * Holds the trip-calendar button label as a reusable composable.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Rótulo do botão "Calendário de viagens". */
internal object RotuloBotaoCalendarioViagens {
  /**
   * Its RowScope receiver lets it be passed directly as Button content; it draws only bold 16 sp
   * text.
   */
  public val tripCalendarButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Calendário de viagens", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }
}
