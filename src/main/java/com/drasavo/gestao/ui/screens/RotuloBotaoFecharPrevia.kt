package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Rótulo do botão de fechar a prévia. */
internal object RotuloBotaoFecharPrevia {
  /**
   * Default text style, placed directly inside the button's row content.
   */
  public val closePreviewButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Fechar prévia")
  }
}
