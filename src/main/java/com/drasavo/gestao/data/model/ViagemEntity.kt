package com.drasavo.gestao.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing atualizadoEm, dataFimServico or horaFimServico takes its default, so
 * atualizadoEm becomes the decode time.
 */
@Serializable
data class ViagemEntity(
    val id: String,
    val empresaId: String,
    val clienteNome: String,
    val origem: String,
    val destino: String,
    val dataSaida: String,
    val horaSaida: String?,
    val dataRetorno: String?,
    val horaRetorno: String?,
    val veiculo: String,
    val tipoOperacao: String,
    val valorCentavos: Long?,
    val situacao: String,
    val atualizadoEm: Long = System.currentTimeMillis(),
    val dataFimServico: String? = null,
    val horaFimServico: String? = null
)
