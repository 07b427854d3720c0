/*
 * Immutable, serializable record of one subscription billing notice for a company, holding its
 * type, delay and remaining grace-day counts, and text.
 */
package com.drasavo.gestao.domain

import kotlinx.serialization.Serializable

@Serializable
data class NotificacaoCobrancaAssinatura(
    val idDeterministico: String,
    val empresaId: String,
    val tipo: TipoNotificacaoCobranca,
    val diasAtraso: Int,
    val diasRestantesCarencia: Int,
    val titulo: String,
    val mensagem: String,
    val dataReferenciaServidorIso: String,
    val vencimentoIso: String
)
