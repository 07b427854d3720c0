/*
 * A no-argument callback that inverts the shared editandoFicha flag each time it runs.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

private class DetalhesRascunhoEditandoToggle(
    private val editandoFicha: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editandoFicha.value = !editandoFicha.value
    }
}
