/*
 * Renders the text of the send button inside a Row. While a submission is in progress it shows one
 * progress message; otherwise it shows a call to action worded for the active support type.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte

internal class BotaoEnviarTexto(
    private val tipoAtivo: TipoManifestacaoSuporte,
    private val enviando: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (getEnviando(enviando)) "Enviando chamado..." else when (tipoAtivo) {
                TipoManifestacaoSuporte.PROBLEMA -> "Enviar relato de problema"
                TipoManifestacaoSuporte.DUVIDA -> "Enviar dúvida"
                TipoManifestacaoSuporte.SUGESTAO -> "Enviar sugestão de melhoria"
            },
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
