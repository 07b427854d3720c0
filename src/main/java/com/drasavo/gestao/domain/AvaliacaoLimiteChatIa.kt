/*
 * Serializable record carrying permitido, an optional motivoBloqueio and the
 * consultasRestantesHoje count.
 */
package com.drasavo.gestao.domain

import kotlinx.serialization.Serializable

@Serializable
data class AvaliacaoLimiteChatIa(
    val permitido: Boolean,
    val motivoBloqueio: String?,
    val consultasRestantesHoje: Int,
)
