/*
 * Immutable result of a trip confirmation; auditoriaId defaults to null and enfileiradoParaRetry
 * to false unless callers set them.
 */
package com.drasavo.gestao.domain

data class ResultadoConfirmacaoViagem(
    val status: StatusConfirmacaoViagem,
    val confirmadoPeloServidor: Boolean,
    val viagemAtualizada: ViagemOperacional,
    val analiseFrota: ResultadoAnaliseConflito?,
    val idempotencyKey: String?,
    val auditoriaId: String? = null,
    val mensagemUsuario: String,
    val enfileiradoParaRetry: Boolean = false
)
