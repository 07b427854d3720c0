/*
 * A no-argument callback object that, when invoked, hands null to definirObsEmEdicao for the
 * shared obsEmEdicao state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.domain.ItemObservacaoInteligente

internal class CancelarEdicaoObservacao(
    private val obsEmEdicao: MutableState<ItemObservacaoInteligente?>
) : () -> Unit {
    override fun invoke() {
        definirObsEmEdicao(obsEmEdicao, null)
    }
}
