/*
 * Sort key selector that yields a trip's departure date as its comparable value.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

private object ProximaPorDataSaida : (ViagemEntity) -> Comparable<*>? {
    override fun invoke(
        viagem: ViagemEntity
    ): Comparable<*> =
        viagem.dataSaida
}
