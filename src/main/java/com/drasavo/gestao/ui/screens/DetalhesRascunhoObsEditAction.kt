/*
 * Click handler that opens an observation for editing: it marks the item as the one being edited,
 * then copies its text into the edit field's state.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.domain.ItemObservacaoInteligente

internal class DetalhesRascunhoObsEditAction(
    private val item: ItemObservacaoInteligente,
    private val obsEmEdicao: MutableState<ItemObservacaoInteligente?>,
    private val textoEdicaoObs: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        obsEmEdicao.value = item
        textoEdicaoObs.value = item.texto
    }
}
