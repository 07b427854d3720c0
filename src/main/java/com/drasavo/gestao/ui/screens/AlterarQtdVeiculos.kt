/*
 * Stores only the digits of the typed text, at most two, so "x1-23" becomes "12".
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun alterarQtdVeiculos(
    qtdVeiculos: MutableState<String>,
    it: String
) {
    qtdVeiculos.value = it.filter { caractere -> caractere.isDigit() }.take(2)
}
