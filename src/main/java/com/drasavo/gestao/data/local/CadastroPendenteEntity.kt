/*
 * Room table of pending registrations keyed by id, indexed by empresa_id, storing each record's
 * serialized content as a payload string.
 */
package com.drasavo.gestao.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "cadastros_pendentes", indices = [Index("empresa_id")])
data class CadastroPendenteEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "empresa_id") val empresaId: String,
    val payload: String
)
