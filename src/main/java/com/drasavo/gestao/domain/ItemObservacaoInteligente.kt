/*
 * Serializable observation entry linked by viagemId and empresaId; the last two fields default to
 * null, so input that omits them still decodes.
 */
package com.drasavo.gestao.domain

import kotlinx.serialization.Serializable

@Serializable
data class ItemObservacaoInteligente(
    val id: String,
    val viagemId: String,
    val empresaId: String,
    val categoria: String,
    val texto: String,
    val origemRegistro: String,
    val criadoEmIso: String,
    val alertaEnderecoIncompleto: String? = null,
    val autorUid: String? = null
)
