/*
 * Immutable value carrying a completion flag, pending and conflict counts, and a message.
 */
package com.drasavo.gestao.data.local

data class ResultadoFinanceiroSync(
    val completo: Boolean,
    val pendentes: Int,
    val conflitos: Int,
    val mensagem: String
)
