/*
 * Bundles one company's subscription delinquency evaluation: overdue and grace counts, payment and
 * clock flags, and the resulting allowed and blocked operations and features.
 */
package com.drasavo.gestao.domain

data class AvaliacaoInadimplenciaAssinatura(
    val empresaId: String,
    val estagio: EstagioAssinaturaComercial,
    val diasAtraso: Int,
    val diasRestantesCarencia: Int,
    val emCarencia: Boolean,
    val modoEssencialAtivo: Boolean,
    val pagamentoConfirmadoServidor: Boolean,
    val tentativaManipulacaoRelogioDetectada: Boolean,
    val alegacaoPagamentoSemConfirmacaoServidor: Boolean,
    val dataReferenciaConfiavelIso: String,
    val notificacaoCobranca: NotificacaoCobrancaAssinatura?,
    val operacoesPermitidas: Set<OperacaoSistemaVepc>,
    val operacoesRestritas: Set<OperacaoSistemaVepc>,
    val recursosLiberados: Set<RecursoBeta>,
    val recursosBloqueados: Set<RecursoBeta>,
)
