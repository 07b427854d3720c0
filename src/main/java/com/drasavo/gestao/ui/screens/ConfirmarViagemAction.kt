/*
 * Turns a confirm callback into a no-argument click handler.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

// Handler do clique no bot\u00e3o de confirmar viagem
internal class ConfirmarViagemAction(
    private val onConfirmarViagem: (ViagemEntity) -> Unit,
    private val viagemState: MutableState<ViagemEntity>
) : () -> Unit {
        override fun invoke() {
            // Reads the state at click time, so the latest trip value is sent.
            onConfirmarViagem(viagemState.value)
        }
}
