/*
 * Describes one trip record stored as a Room row in the viagens table and also convertible with
 * kotlinx.serialization, with an index on empresa_id for lookups by that column.
 */
package com.drasavo.gestao.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Amounts are whole centavos in a nullable Long, and dates and times are plain strings.
 * atualizadoEm reads the clock only when omitted at construction, so copy() keeps the old value
 * unless given a new one.
 */
@Serializable
@Entity(tableName = "viagens", indices = [Index("empresa_id")])
data class ViagemEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "empresa_id") val empresaId: String,
    @ColumnInfo(name = "cliente_nome") val clienteNome: String,
    val origem: String,
    val destino: String,
    @ColumnInfo(name = "data_saida") val dataSaida: String,
    @ColumnInfo(name = "hora_saida") val horaSaida: String?,
    @ColumnInfo(name = "data_retorno") val dataRetorno: String?,
    @ColumnInfo(name = "hora_retorno") val horaRetorno: String?,
    val veiculo: String,
    @ColumnInfo(name = "tipo_operacao") val tipoOperacao: String,
    @ColumnInfo(name = "valor_centavos") val valorCentavos: Long?,
    val situacao: String,
    @ColumnInfo(name = "atualizado_em") val atualizadoEm: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "data_fim_servico") val dataFimServico: String? = null,
    @ColumnInfo(name = "hora_fim_servico") val horaFimServico: String? = null
)
