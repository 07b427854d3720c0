/*
 * Serializable message record whose empresa_id key maps to empresaId and may be missing; when
 * absent from input, somenteLeitura defaults to true and lida to false.
 */
package com.drasavo.gestao.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MensagemWhatsAppLeituraDto(
    val id: String,
    @SerialName("empresa_id") val empresaId: String? = null,
    val remetente: String,
    val horario: String,
    val resumoTexto: String,
    val somenteLeitura: Boolean = true,
    val lida: Boolean = false
)
