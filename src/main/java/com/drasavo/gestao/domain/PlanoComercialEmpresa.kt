/*
 * Holds one company's commercial plan: a monthly fee in cents, the payment mode, the due day and
 * on/off switches for billing.
 */
package com.drasavo.gestao.domain

data class PlanoComercialEmpresa(
    val empresaCodigo: String,
    val mensalidadeCentavos: Long,
    val modalidadePagamento: String,
    val diaVencimento: Int,
    val cobrancaAtiva: Boolean,
    val coletaCartaoAtiva: Boolean,
    val bloqueioPorInadimplenciaAtivo: Boolean,
    val descricaoResumo: String
)
