/*
 * Shows example text for the subject field, chosen by the active support type. The when has a
 * branch for each of the three types, so every type gets a hint.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drasavo.gestao.data.local.TipoManifestacaoSuporte

internal class ExemploCampo(
    private val tipoAtivo: TipoManifestacaoSuporte,
) {
    @Composable
    operator fun invoke() {
        Text(
            when (tipoAtivo) {
                TipoManifestacaoSuporte.PROBLEMA -> "Ex: Dificuldade ao confirmar viagem"
                TipoManifestacaoSuporte.DUVIDA -> "Ex: Como lançar pagamento de cliente"
                TipoManifestacaoSuporte.SUGESTAO -> "Ex:Ideia para facilitar o calendário"
            }
        )
    }
}
