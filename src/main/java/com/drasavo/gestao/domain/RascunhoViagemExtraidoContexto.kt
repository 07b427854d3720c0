/*
 * Holds one trip draft extracted from context: client, passenger count, dates, route points,
 * itineraries, estimated value in cents and the fields still pending review.
 */
package com.drasavo.gestao.domain

/**
 * Scalar fields may be null when absent, lists are non-null; statusRevisao defaults to
 * PENDENTE_CONFERENCIA.
 */
data class RascunhoViagemExtraidoContexto(
    val clienteNome: String?,
    val clienteTelefoneMascarado: String?,
    val passageiros: Int?,
    val veiculoClasse: String,
    val dataSaida: String?,
    val horaSaida: String?,
    val dataRetorno: String?,
    val horaRetorno: String?,
    val origem: String?,
    val embarques: List<String>,
    val paradas: List<String>,
    val destino: String?,
    val itinerarioIda: List<String>,
    val itinerarioVolta: List<String>,
    val valorEstimadoCentavos: Long?,
    val camposPendentes: List<String>,
    val statusRevisao: String = "PENDENTE_CONFERENCIA"
)
