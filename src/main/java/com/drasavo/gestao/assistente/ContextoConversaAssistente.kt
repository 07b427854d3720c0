/*
 * Immutable pair of the last trip id and date string, both defaulting to null.
 */
package com.drasavo.gestao.assistente

data class ContextoConversaAssistente(
    val ultimaViagemId: String? = null,
    val ultimaDataIso: String? = null
)
