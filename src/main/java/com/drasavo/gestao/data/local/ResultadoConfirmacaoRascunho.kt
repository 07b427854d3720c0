/*
 * Bundles the outcome of one confirmation attempt: separate status flags, the updated
 * ViagemEntity, an optional idempotency key and a message.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.ViagemEntity

/**
 * auditoriaId and disponibilidadeIndeterminada have defaults and can be omitted, while mensagem
 * has none and must be passed by name or in position.
 */
data class ResultadoConfirmacaoRascunho(
    val sucesso: Boolean,
    val confirmadoPeloServidor: Boolean,
    val pendenteConfirmacaoOffline: Boolean,
    val bloqueadoPorConflitoOuRegra: Boolean,
    val viagemAtualizada: ViagemEntity,
    val idempotencyKey: String?,
    val auditoriaId: String? = null,
    val disponibilidadeIndeterminada: Boolean = false,
    val mensagem: String
)
