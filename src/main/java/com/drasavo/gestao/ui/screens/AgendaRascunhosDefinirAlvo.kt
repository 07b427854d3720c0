/*
 * Wraps a shared MutableState holder as a one-argument callback that passes each ViagemEntity it
 * receives, with that holder, to setRascunhoParaConfirmar.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

internal class AgendaRascunhosDefinirAlvo(
    private val rascunhoParaConfirmar: MutableState<ViagemEntity?>
) : Function1<ViagemEntity, Unit> {
    override fun invoke(alvo: ViagemEntity) {
        return setRascunhoParaConfirmar(rascunhoParaConfirmar, alvo)
    }
}
