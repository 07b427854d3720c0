/*
 * Holds one trip record as a value: vehicle and plate may be null, return and service-end dates
 * and times are optional, and only the departure date is required.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.LocalTime

/**
 * Callers may omit the last three fields: valorCentavos defaults to null, versao to 1 and
 * sincronizado to true.
 */
data class ViagemOperacional(
    val id: String,
    val empresaId: String,
    val veiculoId: String?,
    val placaVeiculo: String?,
    val tipoVeiculo: String,
    val clienteNome: String,
    val origem: String,
    val destino: String,
    val dataSaida: LocalDate,
    val horaSaida: LocalTime?,
    val dataRetorno: LocalDate?,
    val horaRetorno: LocalTime?,
    val dataFimServico: LocalDate?,
    val horaFimServico: LocalTime?,
    val tipoOperacao: String,
    val situacao: String,
    val valorCentavos: Long? = null,
    val versao: Int = 1,
    val sincronizado: Boolean = true
)
