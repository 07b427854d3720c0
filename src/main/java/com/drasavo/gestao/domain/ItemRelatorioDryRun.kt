/*
 * Bundles a StatusReconciliacao with its RegistroOrigem; cadastrada, motivos and
 * pertenceAoHistorico default to null, an empty list and false.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.data.dto.ViagemDto

data class ItemRelatorioDryRun(
    val status: StatusReconciliacao,
    val origem: RegistroOrigem,
    val cadastrada: ViagemDto? = null,
    val motivos: List<String> = emptyList(),
    val pertenceAoHistorico: Boolean = false
)
