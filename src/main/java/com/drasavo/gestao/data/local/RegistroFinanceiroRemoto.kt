/*
 * Serializable financial entry whose snake_case JSON keys are mapped to camelCase properties by
 * SerialName.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistroFinanceiroRemoto(
    val id: String,
    @SerialName("empresa_id") val empresaId: String,
    @SerialName("viagem_id") val viagemId: String,
    val tipo: String,
    @SerialName("valor_centavos") val valorCentavos: Long,
    @SerialName("data_lancamento") val dataLancamento: String,
    val descricao: String,
    @SerialName("estorno_de") val estornoDe: String? = null
)
