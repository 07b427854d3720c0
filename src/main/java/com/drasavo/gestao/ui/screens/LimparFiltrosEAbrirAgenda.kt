/*
 * Navigation handler that closes the extra screen and settings section, opens the agenda with the
 * history flag set, and clears both the search text and the date filter.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class LimparFiltrosEAbrirAgenda(
    private val telaMais: MutableState<Boolean>,
    private val secaoConfigInicial: MutableState<SecaoConfiguracao?>,
    private val telaAgenda: MutableState<Boolean>,
    private val historico: MutableState<Boolean>,
    private val busca: MutableState<String>,
    private val dataFiltro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        telaMais.value = false
        secaoConfigInicial.value = null
        telaAgenda.value = true
        historico.value = true
        busca.value = ""
        dataFiltro.value = null
    }
}
