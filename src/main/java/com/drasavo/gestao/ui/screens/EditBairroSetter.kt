/*
 * Callback that writes each edited neighbourhood value straight into the shared editBairro state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class EditBairroSetter(private val editBairro: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        editBairro.value = v
    }
}
