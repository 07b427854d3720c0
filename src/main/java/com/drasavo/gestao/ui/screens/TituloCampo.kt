/*
 * Renders the label above the subject field for the active support type. It uses the same 15sp
 * size and required-field asterisk as the description label.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte

internal class TituloCampo(
    private val tipoAtivo: TipoManifestacaoSuporte,
) {
    @Composable
    operator fun invoke() = when (tipoAtivo) {
        TipoManifestacaoSuporte.PROBLEMA -> Text("Resumo do problema *", fontSize = 15.sp)
        TipoManifestacaoSuporte.DUVIDA -> Text("Qual é a sua dúvida? *", fontSize = 15.sp)
        TipoManifestacaoSuporte.SUGESTAO -> Text("Título da sugestão *", fontSize = 15.sp)
    }
}
