/*
 * Stores the edited text in nomeProp, keeping at most its first 100 characters, so longer input is
 * cut.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class NomePropChange(private val nomeProp: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        nomeProp.value = it.take(100)
    }
}
