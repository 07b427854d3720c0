/*
 * Click handler that selects its trip as the draft to confirm and clears any earlier error message
 * in the same step.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal class ConfirmarRascunho(
    private val v: ViagemEntity,
    private val rascunhoParaConfirmar: MutableState<ViagemEntity?>,
    private val erro: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rascunhoParaConfirmar.value = v
        erro.value = null
    }
}
