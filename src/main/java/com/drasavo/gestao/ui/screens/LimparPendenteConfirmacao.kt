/*
 * Dismisses the pending critical confirmation by clearing the shared state that holds the trip,
 * its extra form and the list of warnings.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity

internal class LimparPendenteConfirmacao(private val pendenteConfirmacaoCritica: MutableState<Triple<ViagemEntity, FichaComplementarViagem, List<String>>?>) : () -> Unit {
    override fun invoke() {
        pendenteConfirmacaoCritica.value = null
    }
}
