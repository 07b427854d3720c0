/*
 * Callable object that passes false and the shared telaFinanceiro state to setTelaFinanceiro.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosFecharFinanceiro(
    private val telaFinanceiro: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setTelaFinanceiro(telaFinanceiro, false)
    }
}
