/*
 * Summarizes a dry-run reconciliation: each count is recomputed from the item list on every read,
 * so it always matches the list.
 */
package com.drasavo.gestao.domain

/**
 * Agregado do DRY-RUN.
 */
data class RelatorioDryRun(val itens: List<ItemRelatorioDryRun>) {
    val total: Int get() = itens.size
    /**
     * Each item has one status, so it adds to one count at most; an empty list gives zero
     * everywhere.
     */
    val novas: Int get() = itens.count { it.status == StatusReconciliacao.NOVA }
    val inalteradas: Int get() = itens.count { it.status == StatusReconciliacao.INALTERADA }
    val alteradas: Int get() = itens.count { it.status == StatusReconciliacao.ALTERADA }
    val possiveisDuplicacoes: Int get() = itens.count { it.status == StatusReconciliacao.POSSIVEL_DUPLICACAO }
    val dadosIncompletos: Int get() = itens.count { it.status == StatusReconciliacao.DADOS_INCOMPLETOS }
    val confirmacaoHumana: Int get() = itens.count { it.status == StatusReconciliacao.CONFIRMACAO_HUMANA }
}
