/*
 * Sort key selector for departure time. A missing time becomes an empty string, which sorts before
 * any set time in ascending order.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

private object ProximaPorHoraSaida : (ViagemEntity) -> Comparable<*>? {
    override fun invoke(
        viagem: ViagemEntity
    ): Comparable<*> =
        viagem.horaSaida ?: ""
}
