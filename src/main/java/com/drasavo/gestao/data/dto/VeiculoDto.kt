/*
 * Serialized as its lowercase SerialName strings, so renaming a Kotlin constant keeps the JSON
 * value unchanged.
 */
package com.drasavo.gestao.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VeiculoDto {
    @SerialName("onibus") ONIBUS,
    @SerialName("van") VAN,
    @SerialName("ambos") AMBOS,
    @SerialName("indefinido") INDEFINIDO
}
