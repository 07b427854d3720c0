/*
 * Discards a pending voice-edit proposal by clearing it to null and posting a notice that the user
 * rejected the change.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.domain.PropostaEdicaoVoz

internal class DescartarAlteracaoVozAction(
    private val propostaEdicaoVozPendente: MutableState<PropostaEdicaoVoz?>,
    private val avisoVozObs: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        propostaEdicaoVozPendente.value = null
        // This notice is set on every call, even when no proposal was pending.
        avisoVozObs.value = "Alteração por voz descartada pelo usuário."
    }
}
