/*
 * Returns a copy of the queue item with a retention reason in ultimoErro, or null when the item
 * may be processed.
 */
package com.drasavo.gestao.data.local

internal object RetencaoFilaConfirmacao {
    fun reterSeNaoProcessavel(item: ItemFilaConfirmacaoPersistente, situacaoLocal: String?): ItemFilaConfirmacaoPersistente? {
        // The status is trimmed and lowercased before matching, and any other status yields null.
        val motivo = when (situacaoLocal?.trim()?.lowercase()) {
            null -> "Viagem não encontrada neste aparelho; confirmação pendente preservada para reconciliação."
            "cancelada", "cancelado" -> "Viagem cancelada localmente; confirmação pendente preservada para conferência."
            else -> null
        }
        return motivo?.let { item.copy(ultimoErro = it) }
    }
}
