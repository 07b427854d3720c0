package com.drasavo.gestao.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Ponto de um itinerário: um ponto do trajeto de uma viagem, na posição [ordem].
 *
 * O local é dado por [nomeLocal] e/ou [endereco]; ao menos um dos dois
 * precisa estar preenchido.
 */
@Serializable
@Entity(
    tableName = "pontos_itinerario",
    foreignKeys = [ForeignKey(entity = ViagemEntity::class, parentColumns = ["id"], childColumns = ["viagem_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("viagem_id")],
)
data class PontoItinerarioEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "viagem_id") val viagemId: String,
    val sentido: String,
    val ordem: Int,
    val tipo: String,
    @ColumnInfo(name = "nome_local") val nomeLocal: String?,
    val endereco: String?,
) {
    /**
     * Every construction checks this rule, so an instance with both fields null or blank throws
     * IllegalArgumentException.
     */
    init {
        // Whitespace-only text counts as empty, so "  " fails.
        require(!nomeLocal.isNullOrBlank() || !endereco.isNullOrBlank()) {
            "O itinerário exige ao menos 'nome_local' ou 'endereco' preenchido."
        }
    }
}
