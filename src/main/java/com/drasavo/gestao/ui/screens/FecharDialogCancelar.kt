/*
 * Dismiss callback that only hides the cancel dialog and runs no action.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharDialogCancelar(
    private val mostrarDialogCancelar: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogCancelar.value = false
    }
}
