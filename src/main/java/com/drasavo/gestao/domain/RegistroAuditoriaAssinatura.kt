package com.drasavo.gestao.domain

import kotlinx.serialization.Serializable

/**
 * Linha imutável de auditoria de assinatura. Sem [timestampMs] informado,
 * usa o instante atual.
 */
@Serializable
data class RegistroAuditoriaAssinatura(
    val id: String,
    val empresaId: String,
    val evento: String,
    val descricao: String,
    val dataReferenciaServidorIso: String,
    val timestampMs: Long = System.currentTimeMillis()
)
