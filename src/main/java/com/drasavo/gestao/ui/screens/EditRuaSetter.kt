/*
 * Callback that writes each edited street value straight into the shared editRua state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class EditRuaSetter(private val editRua: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        editRua.value = v
    }
}
