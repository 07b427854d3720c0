/*
 * Holds one company's financial summary for one month as an immutable value: money totals as whole
 * cents in Long fields, counts of trips and entries, a reliability level and a server-sync flag.
 */
package com.drasavo.gestao.domain

/**
 * As a data class, equals, hashCode and copy use every constructor field, so summaries with
 * identical values compare equal.
 */
data class ResumoFinanceiroPeriodo(
    val empresaId: String,
    val ano: Int,
    val mes: Int,
    val rotuloPeriodo: String,
    val valorContratadoCentavos: Long,
    val sinaisCentavos: Long,
    val recebimentosCentavos: Long,
    val valorRecebidoBrutoCentavos: Long,
    val estornosCentavos: Long,
    val valorRecebidoLiquidoCentavos: Long,
    val despesasCentavos: Long,
    val saldoPendenteCentavos: Long,
    val resultadoCaixaCentavos: Long,
    val viagensConfirmadasNoPeriodo: Int,
    val viagensSemValorContratado: Int,
    val rascunhosExcluidos: Int,
    val lancamentosNoPeriodo: Int,
    val lancamentosSemData: Int,
    val nivelConfiabilidade: NivelConfiabilidadeFinanceira,
    val sincronizadoComServidor: Boolean,
)
