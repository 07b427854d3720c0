/*
 * One labeled month with contratado, recebido and despesa amounts as Long cents.
 */
package com.drasavo.gestao.ui.screens

internal data class ResumoMensalBarra(
    val rotuloMes: String,
    val contratadoCentavos: Long,
    val recebidoCentavos: Long,
    val despesaCentavos: Long
)
