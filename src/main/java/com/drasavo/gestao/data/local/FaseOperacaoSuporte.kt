/*
 * Serializable phases of a support operation; the state record defaults to PREPARADA.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class FaseOperacaoSuporte {
    PREPARADA,
    RESPOSTA_DESCONHECIDA,
    CONFIRMADA,
}
