/*
 * Subject-field change handler that stores the typed text, cut to at most 140 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AtualizarAssuntoAcao(
    private val assunto: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        assunto.value = it.take(140)
    }
}
