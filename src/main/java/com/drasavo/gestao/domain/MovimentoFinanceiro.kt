/*
 * Holds a tipo and a centavos amount; ehEstorno defaults to false.
 */
package com.drasavo.gestao.domain

data class MovimentoFinanceiro(
    val tipo: String,
    val centavos: Long,
    val ehEstorno: Boolean = false
)
