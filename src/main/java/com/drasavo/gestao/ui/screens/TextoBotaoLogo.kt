/*
 * Picks the logo button label from arquivoLogo: the replace wording when a file is present, the
 * choose wording when it is null.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.io.File

@Composable
fun RowScope.TextoBotaoLogo(arquivoLogo: File?) {
    Text(
        text = if (arquivoLogo != null) "Trocar foto/logotipo" else "Escolher foto/logotipo"
    )
}
