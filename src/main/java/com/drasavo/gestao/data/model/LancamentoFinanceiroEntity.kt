package com.drasavo.gestao.data.model

import kotlinx.serialization.Serializable

/**
 * Amounts are whole cents; a missing criadoEm takes the construction or decode time.
 */
@Serializable
data class LancamentoFinanceiroEntity(
    val id: String,
    val viagemId: String,
    val empresaId: String,
    val tipo: String,
    val descricao: String,
    val valorCentavos: Long,
    val dataLancamento: String,
    val criadoEm: Long = System.currentTimeMillis()
)
