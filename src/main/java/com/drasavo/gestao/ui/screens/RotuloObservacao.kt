/*
 * Shows the observation field label: the optional-observations text when inicial is null, and the
 * append-observation text otherwise.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drasavo.gestao.data.model.ViagemEntity

@Composable
internal fun rotuloObservacao(inicial: ViagemEntity?) {
    Text(
        if (inicial == null) "Observações da viagem (opcional)"
        else "Acrescentar observação"
    )
}
