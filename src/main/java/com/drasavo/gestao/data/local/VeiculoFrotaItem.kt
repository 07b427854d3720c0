package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/** Veículo da frota. */
@Serializable
data class VeiculoFrotaItem(
    val id: String,
    val nome: String,
    val capacidadeLugares: Int,
    val proprio: Boolean = true,     // false = veículo de terceiros
    val ativo: Boolean = true,
    val observacao: String = "",
)
