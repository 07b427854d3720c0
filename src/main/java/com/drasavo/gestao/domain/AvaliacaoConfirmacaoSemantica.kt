/*
 * Holds the verdict on whether a reservation may be confirmed or registered automatically, with
 * the recommended status and the reason.
 */
package com.drasavo.gestao.domain

data class AvaliacaoConfirmacaoSemantica(
    val autorizadoConfirmarReserva: Boolean,
    val podeRegistrarAutomaticamente: Boolean,
    val situacaoRecomendada: String,
    val motivo: String,
    val dadosFaltantesOuPendencias: List<String> = emptyList(),
    val ehMensagemContraditoriaOuDuvida: Boolean = false,
)
