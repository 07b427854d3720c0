/*
 * Writes edited user-name text into shared Compose state, keeping at most 80 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AtualizarNomeUsuario(
    private val nomeUsuState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(v: String): Unit {
        nomeUsuState.value = v.take(80)
    }
}
