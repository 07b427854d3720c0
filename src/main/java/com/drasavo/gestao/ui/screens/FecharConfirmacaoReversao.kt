/*
 * Dismisses the revert confirmation by setting its shared flag to false, without undoing anything.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharConfirmacaoReversao(private val confirmarReversao: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() { confirmarReversao.value = false }
}
