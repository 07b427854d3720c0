/*
 * Decodes one JSON page of read messages together with two boolean flags.
 */
package com.drasavo.gestao.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON falls back to no messages, somenteLeitura true and
 * respostasAutomaticas false.
 */
@Serializable
data class PaginaWhatsAppLeitura(
    val mensagens: List<MensagemWhatsAppLeituraDto> = emptyList(),
    @SerialName("somente_leitura") val somenteLeitura: Boolean = true,
    @SerialName("respostas_automaticas") val respostasAutomaticas: Boolean = false,
)
