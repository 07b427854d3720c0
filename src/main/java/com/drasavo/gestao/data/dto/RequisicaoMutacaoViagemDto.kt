/*
 * Carries one flat record between JSON and Kotlin through kotlinx.serialization, with @SerialName
 * mapping each snake_case key to a camelCase property.
 */
package com.drasavo.gestao.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable properties default to null, so decoding succeeds when their keys are absent; id,
 * clienteNome, origem, destino, dataSaida, veiculo, tipoOperacao and situacao have no default, so
 * their keys are required.
 */
@Serializable
data class RequisicaoMutacaoViagemDto(
    val id: String,
    @SerialName("cliente_nome")
    val clienteNome: String,
    val origem: String,
    val destino: String,
    @SerialName("data_saida")
    val dataSaida: String,
    @SerialName("hora_saida")
    val horaSaida: String? = null,
    @SerialName("data_retorno")
    val dataRetorno: String? = null,
    @SerialName("hora_retorno")
    val horaRetorno: String? = null,
    val veiculo: String,
    @SerialName("tipo_operacao")
    val tipoOperacao: String,
    @SerialName("valor_centavos")
    val valorCentavos: Long? = null,
    val situacao: String,
    val versao: Int? = null,
    @SerialName("data_fim_servico")
    val dataFimServico: String? = null,
    @SerialName("hora_fim_servico")
    val horaFimServico: String? = null
)
