/*
 * Immutable summary of a WhatsApp import preview, holding per-status negotiation counts, the
 * parsed negotiations and the lists of warnings.
 */
package com.drasavo.gestao.domain.whatsapp

data class PreviaImportacaoWhatsApp(
    val totalConversasAnalisadas: Int,
    val totalNegociacoesIdentificadas: Int,
    val confirmadas: Int,
    val canceladas: Int,
    val orcamentos: Int,
    val pendentesConferencia: Int,
    val receitasConfirmadasCentavos: Long,
    val pagamentosRecebidosCentavos: Long,
    val sinaisRecebidosCentavos: Long,
    val saldoAReceberCentavos: Long,
    val despesasIdentificadasCentavos: Long,
    val negociacoes: List<NegociacaoWhatsApp>,
    val pendenciasGlobais: List<String>,
    val avisosSeguranca: List<String>
)
