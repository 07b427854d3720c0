/*
 * Closes the school-editing dialog by setting its shared visibility flag to false.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharEscolaDialog(private val editandoEscolaDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editandoEscolaDialog.value = false
    }
}
