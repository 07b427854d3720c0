/*
 * Toggles a boolean Compose state that shows or hides the trip list. Each call reads the current
 * value and writes back its negation.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AlternarMostrarItens(
    private val mostrarItens: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setItensExpandidos(mostrarItens, !itensExpandidos(mostrarItens))
    }
}

internal fun itensExpandidos(mostrarItens: MutableState<Boolean>): Boolean = mostrarItens.value

internal fun setItensExpandidos(mostrarItens: MutableState<Boolean>, valor: Boolean) { mostrarItens.value = valor }
