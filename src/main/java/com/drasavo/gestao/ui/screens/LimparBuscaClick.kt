/*
 * Click handler that clears the shared search text by setting it to an empty string.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class LimparBuscaClick(private val busca: MutableState<String>) : () -> Unit {
    override fun invoke() {
        busca.value = ""
    }
}
