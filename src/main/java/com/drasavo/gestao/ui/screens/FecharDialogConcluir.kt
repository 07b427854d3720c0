/*
 * Dismiss callback that only hides the conclude dialog and runs no action.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharDialogConcluir(
    private val mostrarDialogConcluir: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogConcluir.value = false
    }
}
