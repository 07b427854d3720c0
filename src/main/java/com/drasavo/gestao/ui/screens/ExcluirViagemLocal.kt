package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

/**
 * The returned callback only stores the trip in excluirLocal; nothing is deleted here.
 */
internal fun onExcluir(viagemDetalhes: ViagemEntity, excluirLocal: MutableState<ViagemEntity?>): () -> Unit =
    { excluirLocal.value = viagemDetalhes }
