/*
 * Supplies a sort key for trips: the departure time, or an empty string when that time is null.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.data.model.ViagemEntity

internal object CalendarioChaveHoraSaida : (ViagemEntity) -> Comparable<*> {
    override fun invoke(viagem: ViagemEntity): Comparable<*> = viagem.horaSaida ?: ""
}
