/*
 * Serializable page of remote financial entries for one company, with a snapshot and an optional
 * next cursor defaulting to null.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginaFinanceiraRemota(
    @SerialName("empresa_id") val empresaId: String,
    val snapshot: Long,
    val lancamentos: List<RegistroFinanceiroRemoto>,
    @SerialName("proximo_cursor") val proximoCursor: Long? = null
)
