/*
 * Callable object that passes false and the shared telaServidor state to setTelaServidor.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosFecharTelaServidor(
    private val telaServidor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setTelaServidor(telaServidor, false)
    }
}
