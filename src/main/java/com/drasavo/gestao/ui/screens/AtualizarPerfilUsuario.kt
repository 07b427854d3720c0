/*
 * Writes edited profile text into shared Compose state, keeping at most 40 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class AtualizarPerfilUsuario(
    private val perfilUsuState: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(v: String): Unit {
        perfilUsuState.value = v.take(40)
    }
}
