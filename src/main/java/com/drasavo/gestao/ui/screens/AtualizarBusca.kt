/*
 * Text-change handler that copies each new value into the shared busca state.
 */
package com.drasavo.gestao.ui.screens

internal class AtualizarBusca(
    private val busca: androidx.compose.runtime.MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        busca.value = it
    }
}
