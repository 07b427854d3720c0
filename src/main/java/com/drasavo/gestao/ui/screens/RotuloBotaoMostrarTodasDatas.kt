/*
 * Holds the show-all-dates button label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Rótulo do botão "Mostrar todas as datas". */
internal object RotuloBotaoMostrarTodasDatas {
  /**
   * A RowScope extension for Button content, sized 15 sp with inherited weight.
   */
  public val showAllDatesLabel: @Composable RowScope.() -> Unit = {
    Text("Mostrar todas as datas", fontSize = 15.sp)
  }
}
