/*
 * Saves one itinerary point, scoped by company, under the trip id read from state when the action
 * runs.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity

internal class GuardarPontoAction(
    private val db: AppDatabase,
    private val empresaId: String,
    private val ponto: PontoItinerarioEntity,
    private val viagem: MutableState<ViagemEntity>,
) {
    suspend operator fun invoke() {
        db.viagemDao().salvarPontosNoEscopo(empresaId, viagemAtual(viagem).id, listOf(ponto))
    }
}
