/*
 * Serializable set of operations an offline queue entry can carry: create or update.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class OperacaoFilaOffline {
    CRIAR,
    ATUALIZAR
}
