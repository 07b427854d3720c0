/*
 * Guards itinerary point writes with two checks that both throw on failure: validarLote inspects a
 * whole incoming list, and validarProprietario compares one point's stored trip with the target
 * trip.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.PontoItinerarioEntity

object ValidacaoPontosNoEscopo {
    fun validarLote(empresaId: String, viagemId: String, pontos: List<PontoItinerarioEntity>) {
        require(empresaId.isNotBlank() && viagemId.isNotBlank()) { "Escopo de itinerario invalido." }
        require(pontos.map { it.id }.distinct().size == pontos.size) { "IDs repetidos no itinerario." }
        require(pontos.all {
            // Each point must name this trip, use sentido ida or retorno and a known tipo, and
            // have ordem of zero or more.
            it.id.isNotBlank() && it.viagemId == viagemId
                && it.sentido in setOf("ida", "retorno")
                && it.tipo in setOf("embarque", "parada", "desembarque")
                && it.ordem >= 0L
        }) {
            "Ponto de itinerario invalido ou fora da viagem."
        }
    }

    /**
     * This uses check, so a conflict throws IllegalStateException; a null stored owner passes, and
     * so does the same trip.
     */
    fun validarProprietario(viagemId: String, donoPersistido: String?) {
        check(donoPersistido == null || donoPersistido == viagemId) {
            "ID de ponto ja pertence a outra viagem; escrita bloqueada."
        }
    }
}
