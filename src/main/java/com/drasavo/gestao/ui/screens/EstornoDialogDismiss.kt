/*
 * Sets the shared reversal-target state to null, exactly as EstornoDialogCancel does, with no
 * other side effect.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity

internal class EstornoDialogDismiss(
    private val lancamentoParaEstornoDialog: MutableState<LancamentoFinanceiroEntity?>
) : () -> Unit {
    override fun invoke() {
        lancamentoParaEstornoDialog.value = null
    }
}
