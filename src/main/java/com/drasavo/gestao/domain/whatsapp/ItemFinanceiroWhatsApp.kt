/*
 * Holds one financial item taken from a WhatsApp conversation, with its amount kept as a Long
 * count of centavos.
 */
package com.drasavo.gestao.domain.whatsapp

data class ItemFinanceiroWhatsApp(
    val id: String,
    val categoria: CategoriaFinanceiraWhatsApp,
    val descricao: String,
    val valorCentavos: Long,
    val ehEstimativa: Boolean,
    val evidencia: EvidenciaPagamento,
    val referenciaTemporal: String,
    val trechoMensagemAuditoria: String
)
