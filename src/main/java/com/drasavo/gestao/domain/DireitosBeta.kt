/*
 * Per-company plan rights; the add-on defaults to NENHUM and ativo to false.
 */
package com.drasavo.gestao.domain

data class DireitosBeta(
    val empresaId: String,
    val plano: PlanoBeta,
    val adicional: AdicionalBeta = AdicionalBeta.NENHUM,
    val ativo: Boolean = false
)
