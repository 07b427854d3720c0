/*
 * Makes op the selected value in the shared operacao state, replacing any earlier choice.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun selecionarOperacao(
    op: String,
    operacao: MutableState<String>
) {
    operacao.value = op
}
