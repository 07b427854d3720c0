/*
 * Supplies the clear-search icon.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Ícone do botão "Limpar busca". */
internal object IconeLimparBusca {
  /**
   * Has no RowScope receiver, so it fits slots such as IconButton content; the string is its
   * accessibility description.
   */
  public val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, "Limpar busca")
  }
}
