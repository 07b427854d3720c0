/*
 * Writes the typed text into the state, cut to its first 120 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun alterarResponsavelGrupo(
    responsavelGrupo: MutableState<String>,
    it: String
) {
    responsavelGrupo.value = it.take(120)
}
