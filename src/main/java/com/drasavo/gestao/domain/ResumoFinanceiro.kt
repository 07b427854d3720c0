/*
 * Holds a financial summary in cents, whose deposit fields default to values that FinanceiroRegras
 * computes from the contracted and received amounts.
 */
package com.drasavo.gestao.domain

/**
 * The default for sinalQuitado is false when the minimum deposit is null, and true once the
 * received amount reaches that minimum.
 */
data class ResumoFinanceiro(
    val contratadoCentavos: Long?,
    val recebidoCentavos: Long,
    val despesaCentavos: Long,
    val saldoAReceberCentavos: Long?,
    val resultadoCaixaCentavos: Long,
    val sinalMinimo20PorCentoCentavos: Long? = FinanceiroRegras.calcularSinal20PorCento(contratadoCentavos),
    val faltaParaSinalCentavos: Long? = FinanceiroRegras.faltaParaSinal20PorCento(contratadoCentavos, recebidoCentavos),
    val sinalQuitado: Boolean = sinalMinimo20PorCentoCentavos != null && recebidoCentavos >= sinalMinimo20PorCentoCentavos
)
