/*
 * Trip summary with dates and times kept as strings; return and service-end fields may be null.
 */
package com.drasavo.gestao.domain

data class ResumoViagem(
    val id: String,
    val dataSaida: String,
    val horaSaida: String?,
    val dataRetorno: String?,
    val horaRetorno: String?,
    val veiculo: String,
    val tipoOperacao: String,
    val situacao: String,
    val dataFimServico: String? = null,
    val horaFimServico: String? = null
)
