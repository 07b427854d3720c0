/*
 * Confirm callback for the delete dialog: it hides the dialog first, then runs the delete action
 * only when one was supplied.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class ExcluirAction(
    private val acaoExcluir: (() -> Unit)?,
    private val mostrarDialogExcluir: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        mostrarDialogExcluir.value = false; acaoExcluir?.invoke()
    }
}
