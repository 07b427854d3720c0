/*
 * Writes the typed text into the state, keeping at most its first 120 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun alterarDescVeiculoCustom(
    descVeiculoCustom: MutableState<String>,
    it: String
) {
    descVeiculoCustom.value = it.take(120)
}
