/*
 * Handles the Sair tap by hiding the exit confirmation before calling onSair, so the dialog is
 * already closed when the session ends.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class SairDaTela(private val onSair: () -> Unit, private val confirmarSaidaMais: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() {
        confirmarSaidaMais.value = false
        onSair()
    }
}
