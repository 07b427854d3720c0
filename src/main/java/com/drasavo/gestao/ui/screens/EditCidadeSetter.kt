/*
 * Callback that writes each edited city value straight into the shared editCidade state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class EditCidadeSetter(private val editCidade: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        editCidade.value = v
    }
}
