package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

private class AlternarMostrarItens(
    private val mostrarItens: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The current value is read before it is written, so each call flips it exactly once.
        setItensExpandidos(mostrarItens, !itensExpandidos(mostrarItens))
    }
}
