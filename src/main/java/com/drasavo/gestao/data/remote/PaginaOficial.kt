/*
 * Decodes one JSON page of trips; when the proximo_offset key is absent, proximoOffset is left
 * null.
 */
package com.drasavo.gestao.data.remote

import com.drasavo.gestao.data.dto.ViagemDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaginaOficial(
    val viagens: List<ViagemDto>,
    @SerialName("proximo_offset") val proximoOffset: Int? = null,
)
