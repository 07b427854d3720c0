/*
 * Confirm callback for the conclude dialog: it hides the dialog first, then runs the conclude
 * action only when one was supplied.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class ConcluirAction(
    private val acaoConcluir: (() -> Unit)?,
    private val mostrarDialogConcluir: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogConcluir.value = false; acaoConcluir?.invoke()
    }
}
