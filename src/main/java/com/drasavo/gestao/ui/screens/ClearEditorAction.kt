package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.PontoItinerarioEntity

/** Fecha o formulário do ponto, descartando a edição em andamento. */
fun clearEditorAction(
    editarPontoState: MutableState<PontoItinerarioEntity?>,
    novoPontoState: MutableState<Boolean>
): () -> Unit = {
    editarPontoState.value = null
    novoPontoState.value = false
}
