/*
 * Renders the label above the description field at 15sp, worded for the active support type. The
 * asterisk in every label marks the field as required.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte

internal class RotuloDescricao(
    private val tipoAtivo: TipoManifestacaoSuporte,
) {
    @Composable
    operator fun invoke() = when (tipoAtivo) {
        TipoManifestacaoSuporte.PROBLEMA -> Text("Conte o que aconteceu *", fontSize = 15.sp)
        TipoManifestacaoSuporte.DUVIDA -> Text("Explique sua dúvida com detalhes *", fontSize = 15.sp)
        TipoManifestacaoSuporte.SUGESTAO -> Text("Conte como podemos melhorar *", fontSize = 15.sp)
    }
}
