/*
 * Keeps dates and situacao as strings and a nullable amount in centavos, with tipoOperacao
 * defaulting to "propria".
 */
package com.drasavo.gestao.assistente

data class ViagemFinanceiraParaConsulta(
    val id: String,
    val dataSaida: String,
    val situacao: String,
    val tipoOperacao: String = "propria",
    val valorCentavos: Long?,
    val sincronizada: Boolean = false
)
