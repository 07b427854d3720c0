/*
 * Holds the CSV trip-import button label, whose text mentions preview and deduplication.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Rótulo do botão de importação de CSV de viagens. */
internal object RotuloBotaoImportarCsvViagens {
  /**
   * No maxLines or overflow is set, so this long text wraps onto more lines in a narrow button.
   */
  public val importCsvButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Importar CSV de viagens (com prévia e deduplicação)", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
  }
}
