/*
 * Holds CSV read output: records, line errors, processed line count and headers.
 */
package com.drasavo.gestao.domain

data class ResultadoLeituraCsv(
    val registros: List<RegistroOrigem>,
    val errosLinhas: List<String>,
    val totalLinhasProcessadas: Int,
    val cabecalhosEncontrados: List<String>
)
