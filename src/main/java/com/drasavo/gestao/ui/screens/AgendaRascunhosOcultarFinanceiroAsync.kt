/*
 * Suspending callable object that passes false and telaFinanceiro to setTelaFinanceiro, without
 * launching anything in the given scope.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class AgendaRascunhosOcultarFinanceiroAsync(
    private val telaFinanceiro: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        setTelaFinanceiro(telaFinanceiro, false)
    }
}
