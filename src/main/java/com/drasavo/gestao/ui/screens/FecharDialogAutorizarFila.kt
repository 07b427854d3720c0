/*
 * Closes the queue-authorization dialog by setting its flag to false, without starting anything.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharDialogAutorizarFila(
    private val autorizarFilaDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        autorizarFilaDialog.value = false
    }
}
