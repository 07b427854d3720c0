package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only clears the exit-confirmation flag. onSair is not called.
 */
private class FecharConfirmacaoSaidaMais(private val confirmarSaidaMais: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() { confirmarSaidaMais.value = false }
}
