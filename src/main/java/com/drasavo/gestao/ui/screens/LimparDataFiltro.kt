/*
 * Clears the date filter, which turns the filter label back into its prompt.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

internal class LimparDataFiltro(
    private val dataFiltro: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        dataFiltro.value = null
    }
}
