/*
 * Serializable reply message tied to a chamadoId and empresaId; confirmadoPeloServidor defaults to
 * false when the field is absent.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
data class MensagemRespostaVepc(
    val id: String,
    val chamadoId: String,
    val empresaId: String,
    val autor: String,
    val mensagem: String,
    val respondidoEmEpochMs: Long,
    val confirmadoPeloServidor: Boolean = false
)
