/*
 * Dismiss callback that only hides the delete dialog and runs no action.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharDialogExcluir(
    private val mostrarDialogExcluir: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogExcluir.value = false
    }
}
