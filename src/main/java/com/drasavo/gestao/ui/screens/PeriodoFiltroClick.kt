/*
 * Click handler for a period filter option: it selects the named period and clears any specific
 * filter date, so the period replaces a previously picked date.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class PeriodoFiltroClick(private val nome: String, private val periodo: MutableState<String>, private val dataFiltro: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        periodo.value = nome
        dataFiltro.value = null
    }
}
