/*
 * Swaps the order of two itinerary points after confirming the current trip belongs to the
 * company. Both updated copies go to the DAO in one call.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity

internal class TrocarOrdemAction(
    private val db: AppDatabase,
    private val empresaId: String,
    private val ponto: PontoItinerarioEntity,
    private val outro: PontoItinerarioEntity,
    private val viagem: MutableState<ViagemEntity>,
) {
    suspend operator fun invoke() {
        // Any count other than exactly 1 throws IllegalStateException before anything is written.
        check(db.viagemDao().existeViagemEmpresa(empresaId, viagemAtual(viagem).id) == 1) { "Escopo inválido" }
        // Each copy takes the other's ordem. For example, ponto at 2 and outro at 5 become 5 and
        // 2; the original objects keep their values.
        db.viagemDao().trocarOrdemPontos(
            empresaId,
            ponto.copy(ordem = outro.ordem),
            outro.copy(ordem = ponto.ordem),
        )
    }
}
