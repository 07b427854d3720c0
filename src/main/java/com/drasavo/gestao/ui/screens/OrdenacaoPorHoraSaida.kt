package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

// Viagens sem hora de saída ficam por último
internal class OrdenacaoPorHoraSaida : Comparator<ViagemEntity> {
    /**
     * Comparison is on strings, so "99:99" sorts after any zero-padded time such as "23:59".
     */
    override fun compare(
        o1: ViagemEntity,
        o2: ViagemEntity
    ): Int =
        compareValues(
            o1.horaSaida ?: "99:99",
            o2.horaSaida ?: "99:99"
        )
}
