/*
 * Stores the edited initial remark, cutting any input longer than 500 characters down to its first
 * 500.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class ObservacaoInicialSetter(private val observacaoInicial: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) {
        observacaoInicial.value = v.take(500)
    }
}
