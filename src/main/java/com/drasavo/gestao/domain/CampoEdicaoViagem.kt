/*
 * Names trip fields, covering times, dates, route, value, vehicle and client, each with a
 * Portuguese text label.
 */
package com.drasavo.gestao.domain

enum class CampoEdicaoViagem(val rotuloAmigavel: String) {
    HORA_SAIDA("Horário de saída"),
    DATA_SAIDA("Data de saída"),
    HORA_RETORNO("Horário de retorno"),
    DATA_RETORNO("Data de retorno"),
    ORIGEM("Origem"),
    DESTINO("Destino"),
    VALOR("Valor contratado"),
    VEICULO("Veículo"),
    CLIENTE("Nome do cliente")
}
