package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Serializable; payload is carried as an opaque string and never parsed here.
 */
@Serializable
data class CadastroPendenteEntity(
    val id: String,
    val empresaId: String,
    val payload: String
)
