/*
 * Builds a click handler that marks the given trip as the one awaiting cancellation.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.ViagemEntity

internal fun onSolicitarCancelamento(viagemDetalhes: ViagemEntity, viagemParaCancelar: MutableState<ViagemEntity?>): () -> Unit =
    { viagemParaCancelar.value = viagemDetalhes }
