/*
 * Click handler for adding a new trip: it clears the selected trip, shows the form and clears any
 * earlier error message.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

@Suppress("unused")
internal class NovoRegistroClick(private val selecionado: MutableState<ViagemEntity?>, private val formAberto: MutableState<Boolean>, private val erro: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        selecionado.value = null
        formAberto.value = true
        erro.value = null
    }
}
