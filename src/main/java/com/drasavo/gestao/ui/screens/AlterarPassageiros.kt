/*
 * Stores only the digits of the typed text, at most four, so "a1b23c456" becomes "1234".
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal fun alterarPassageiros(
    passageiros: MutableState<String>,
    it: String
) {
    passageiros.value = it.filter { caractere -> caractere.isDigit() }.take(4)
}
