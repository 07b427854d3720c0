/*
 * Deserialized school list with source metadata; every field has a default, so absent JSON keys
 * still decode.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
internal data class BaseEscolasJson(
    val fonte: String = "",
    val versao: String = "",
    val dataExtracao: String = "",
    val estado: String = "RS",
    val total: Int = 0,
    val escolas: List<EscolaItem> = emptyList()
)
