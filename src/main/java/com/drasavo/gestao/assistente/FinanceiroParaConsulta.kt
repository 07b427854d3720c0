/*
 * Immutable snapshot of financial totals in cents, with an optional contracted amount, trip and
 * entry detail lists that default to empty, and user profile and server sync fields.
 */
package com.drasavo.gestao.assistente

data class FinanceiroParaConsulta(
    val recebidoCentavos: Long,
    val despesaCentavos: Long,
    val contratadoCentavos: Long?,
    val viagensSemValor: Int,
    val viagensDetalhadas: List<ViagemFinanceiraParaConsulta> = emptyList(),
    val lancamentosDetalhados: List<LancamentoFinanceiroParaConsulta> = emptyList(),
    val perfilUsuario: String = "proprietario",
    val empresaVinculadaServidor: String? = null,
    val sincronizadoComServidor: Boolean = false
)
