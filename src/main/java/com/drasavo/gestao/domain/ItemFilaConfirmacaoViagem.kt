/*
 * Immutable queue entry for confirming a trip; attempts start at 1 and enqueue time defaults to
 * construction time.
 */
package com.drasavo.gestao.domain

data class ItemFilaConfirmacaoViagem(
    val idempotencyKey: String,
    val empresaId: String,
    val viagem: ViagemOperacional,
    val tentativas: Int = 1,
    val ultimoErro: String? = null,
    val enfileiradoEmMs: Long = System.currentTimeMillis()
)
