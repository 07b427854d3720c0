/*
 * Holds a conflict analysis result; disponibilidadeIndeterminada defaults to false when omitted.
 */
package com.drasavo.gestao.domain

data class ResultadoAnaliseConflito(
    val nivel: NivelAlertaConflito,
    val mensagem: String,
    val viagensConflitantesIds: List<String>,
    val disponibilidadeIndeterminada: Boolean = false
)
