package com.drasavo.gestao.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Representação serializável de uma viagem. Os nomes das colunas em
 * snake_case são mapeados para as propriedades via @SerialName.
 */
@Serializable
data class ViagemDto(
    val id: String,
    @SerialName("empresa_id") val empresaId: String? = null,
    @SerialName("cliente_nome") val clienteNome: String,
    val origem: String,
    val destino: String,
    @SerialName("data_saida") val dataSaida: String,
    @SerialName("hora_saida") val horaSaida: String? = null,
    @SerialName("data_retorno") val dataRetorno: String? = null,
    @SerialName("hora_retorno") val horaRetorno: String? = null,
    @SerialName("data_fim_servico") val dataFimServico: String? = null,
    @SerialName("hora_fim_servico") val horaFimServico: String? = null,
    val veiculo: VeiculoDto = VeiculoDto.INDEFINIDO,
    @SerialName("tipo_operacao") val tipoOperacao: TipoOperacaoDto = TipoOperacaoDto.A_CONFERIR,
    @SerialName("valor_centavos") val valorCentavos: Long? = null,
    val situacao: String,
    val versao: Int = 1
)

/** Chave de reconciliacao deterministica de uma viagem. */
fun ViagemDto.chaveReconciliacao(idOrigem: String? = null): String {
    // A non-blank idOrigem overrides every trip field. Otherwise, trimming and lowercasing make
    // case or spacing differences give the same key.
    if (!idOrigem.isNullOrBlank()) return "origem_${idOrigem.trim().lowercase()}"
    val origem = this.origem.trim().lowercase()
    val destino = this.destino.trim().lowercase()
    val cliente = this.clienteNome.trim().lowercase()
    val hora = this.horaSaida?.trim().orEmpty()
    val veiculo = this.veiculo.name.lowercase()
    return "${this.dataSaida}_${hora}_${origem}_${destino}_${cliente}_$veiculo"
}
