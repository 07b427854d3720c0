/*
 * Immutable reconciliation summary holding entities to persist, the synced id set and counters,
 * with conflitos defaulting to zero when omitted.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.ViagemEntity

data class ResultadoReconciliacaoAgenda(
    val paraSalvarNoBanco: List<ViagemEntity>,
    val idsSincronizados: Set<String>,
    val novasDoServidor: Int,
    val duplicadasIgnoradas: Int,
    val conflitos: Int = 0
)
