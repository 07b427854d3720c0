/*
 * Function object that opens the trip form for the given trip.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.ViagemEntity

internal class AbrirDetalhesViagemAction(private val viagemDetalhes: ViagemEntity, private val selecionado: MutableState<ViagemEntity?>, private val detalhes: MutableState<ViagemEntity?>, private val formAberto: MutableState<Boolean>) : () -> Unit {
    /**
     * Clearing detalhes closes any open details view before formAberto shows the form.
     */
    override fun invoke() { selecionado.value = viagemDetalhes; detalhes.value = null; formAberto.value = true }
}
