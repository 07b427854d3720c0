/*
 * Callable object that passes true and the shared telaCalendario state to setTelaCalendario.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AgendaRascunhosAbrirCalendario(
    private val telaCalendario: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setTelaCalendario(telaCalendario, true)
    }
}
