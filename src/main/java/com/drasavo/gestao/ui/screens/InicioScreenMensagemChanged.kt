/*
 * Function object that writes each edited string into the wrapped MutableState, replacing the
 * previous value.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class InicioScreenMensagemChanged(
    private val mensagem: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        mensagem.value = it
    }
}
