/*
 * Clears the entry chosen for reversal by setting its state to null, as a no-argument callback.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class LimparLancamentoEstornoAction(private val lancamentoParaEstorno: MutableState<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity?>) : (() -> Unit) {
    override fun invoke() = definirLancamentoEstorno(lancamentoParaEstorno, null)
}
