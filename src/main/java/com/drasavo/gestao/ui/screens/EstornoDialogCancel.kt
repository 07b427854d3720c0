/*
 * Sets the shared reversal-target state to null, the same write the confirm button makes before it
 * calls onEstornar.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity

internal class EstornoDialogCancel(
    private val lancamentoParaEstornoDialog: MutableState<LancamentoFinanceiroEntity?>
) : () -> Unit {
    override fun invoke() {
        lancamentoParaEstornoDialog.value = null
    }
}
