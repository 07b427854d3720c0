/*
 * Click handler that dismisses the form-exit confirmation by clearing its shared Boolean state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class FecharConfirmacaoFormulario(private val confirmarSaidaFormulario: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() { confirmarSaidaFormulario.value = false }
}
