/*
 * Callback that writes each edited phone value straight into the shared editTelefone state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class EditTelefoneSetter(private val editTelefone: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        editTelefone.value = v
    }
}
