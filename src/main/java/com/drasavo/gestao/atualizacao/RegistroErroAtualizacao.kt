/*
 * Update error record; the timestamp defaults to current wall-clock milliseconds at construction.
 */
package com.drasavo.gestao.atualizacao

data class RegistroErroAtualizacao(
    val tipo: TipoErroAtualizacao,
    val detalhe: String,
    val versionCodeTentado: Int?,
    val timestampMs: Long = System.currentTimeMillis()
)
