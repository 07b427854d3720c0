/*
 * Supplies the confirm button's label as a RowScope composable and changes the text while
 * confirmation is in progress.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Conte\u00fado do label do bot\u00e3o de confirmar viagem
internal class ConfirmarViagemLabel(
    private val confirmandoViagem: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        // The flag is fixed at construction, so a new instance is needed when confirmation starts
        // or ends.
        Text(
            text = if (confirmandoViagem) "Confirmando no servidor..." else "Confirmar viagem no servidor",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
