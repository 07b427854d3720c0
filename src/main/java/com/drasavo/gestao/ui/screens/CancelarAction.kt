/*
 * Confirm callback for the cancel dialog: it hides the dialog first, then runs the cancel action
 * only when one was supplied.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelarAction(
    private val acaoCancelar: (() -> Unit)?,
    private val mostrarDialogCancelar: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogCancelar.value = false; acaoCancelar?.invoke()
    }
}
