/*
 * Defines the Room row stored in lancamentos_financeiros, each tied through viagem_id to a
 * ViagemEntity id and also serializable with kotlinx.serialization.
 */
package com.drasavo.gestao.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(
    tableName = "lancamentos_financeiros",
    foreignKeys = [ForeignKey(entity = ViagemEntity::class, parentColumns = ["id"], childColumns = ["viagem_id"], onDelete = ForeignKey.RESTRICT)],
    indices = [Index("viagem_id"), Index("empresa_id")],
)
data class LancamentoFinanceiroEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "viagem_id") val viagemId: String,
    @ColumnInfo(name = "empresa_id") val empresaId: String,
    val tipo: String,
    val descricao: String,
    @ColumnInfo(name = "valor_centavos") val valorCentavos: Long,
    @ColumnInfo(name = "data_lancamento") val dataLancamento: String,
    @ColumnInfo(name = "criado_em") val criadoEm: Long = System.currentTimeMillis()
)
