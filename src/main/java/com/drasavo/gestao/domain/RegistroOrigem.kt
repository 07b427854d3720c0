/*
 * Holds one record as immutable plain values; every date and time field is a String, so no format
 * is checked here.
 */
package com.drasavo.gestao.domain

/**
 * Only clienteNome, origem, destino and dataSaida must be passed; fonteOrigem defaults to "sheets"
 * and all other fields default to null.
 */
data class RegistroOrigem(
    val idOrigem: String? = null,
    val fonteOrigem: String = "sheets",
    val clienteNome: String,
    val origem: String,
    val destino: String,
    val dataSaida: String,
    val horaSaida: String? = null,
    val dataRetorno: String? = null,
    val horaRetorno: String? = null,
    val dataFimServico: String? = null,
    val horaFimServico: String? = null,
    val veiculo: String? = null,
    val tipoOperacao: String? = null,
    val valorCentavos: Long? = null,       // Valor em centavos
    val situacao: String? = null
)
