/*
 * Callback that writes each edited street number straight into the shared editNumero state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class EditNumeroSetter(private val editNumero: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        editNumero.value = v
    }
}
