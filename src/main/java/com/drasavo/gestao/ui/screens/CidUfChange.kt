/*
 * Stores the edited text in cidUf, keeping at most its first 80 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class CidUfChange(private val cidUf: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        cidUf.value = it.take(80)
    }
}
