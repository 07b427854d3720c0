package com.drasavo.gestao.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Registro de um lote de importação.
 *
 * [snapshot] guarda o estado dos registros tocados pela importação, e
 * [desfeito] marca se o lote já foi desfeito.
 */
@Serializable
@Entity(tableName = "lotes_importacao", indices = [Index("empresa_id")])
data class LoteImportacaoEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "empresa_id") val empresaId: String,
    @ColumnInfo(name = "criado_em") val criadoEm: Long,
    val snapshot: String,
    val desfeito: Boolean = false,
)
