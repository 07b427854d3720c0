/*
 * Immutable record of one financial entry linked to a viagemId and empresaId, with the amount held
 * as whole centavos in a Long.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate

data class LancamentoFinanceiroOperacional(
    val id: String,
    val viagemId: String,
    val empresaId: String,
    val tipo: String,
    val valorCentavos: Long,
    val descricao: String,
    val dataLancamento: LocalDate?,
    val estornado: Boolean = false,
    val sincronizado: Boolean = true
)
