/*
 * Selects a tab by writing this instance's fixed name into the shared aba state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class SelecionarAba(
    private val nome: String,
    private val aba: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        aba.value = nome
    }
}
