/*
 * Stores the edited text in nomeEmp, keeping at most its first 100 characters, so longer input is
 * cut.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

class NomeEmpresaChange(private val nomeEmp: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        nomeEmp.value = it.take(100)
    }
}
