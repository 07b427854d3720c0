/*
 * Holds a subscription reactivation outcome as three flags, an optional updated assessment and a
 * message.
 */
package com.drasavo.gestao.domain

data class ResultadoReativacaoAssinatura(
    val reativadaAgora: Boolean,
    val duplicadaIgnorada: Boolean,
    val rejeitadaSemConfirmacaoServidor: Boolean,
    val avaliacaoAtualizada: AvaliacaoInadimplenciaAssinatura?,
    val mensagem: String
)
