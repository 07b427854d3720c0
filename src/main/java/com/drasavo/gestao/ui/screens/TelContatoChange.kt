/*
 * Stores the edited text in telContato, keeping at most its first 60 characters.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class TelContatoChange(private val telContato: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        telContato.value = it.take(60)
    }
}
