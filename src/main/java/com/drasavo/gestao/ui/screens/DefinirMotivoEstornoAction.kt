/*
 * Wraps definirMotivoEstorno as a one-argument callback that writes each new text into the reason
 * state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class DefinirMotivoEstornoAction(private val motivoEstorno: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(it: String) = definirMotivoEstorno(motivoEstorno, it)
}
