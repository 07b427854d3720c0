/*
 * Serialized through SerialName as snake_case strings, which the JSON carries instead of the
 * Kotlin constant names.
 */
package com.drasavo.gestao.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TipoOperacaoDto {
    @SerialName("propria") PROPRIA,
    @SerialName("recebida_parceiro") RECEBIDA_PARCEIRO,
    @SerialName("repassada_parceiro") REPASSADA_PARCEIRO,
    @SerialName("a_conferir") A_CONFERIR
}
