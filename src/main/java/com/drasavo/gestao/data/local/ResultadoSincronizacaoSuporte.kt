/*
 * Immutable support-sync summary; endpointPendenteBackend has a default but comes before
 * mensagemUsuario, so callers skipping it must pass mensagemUsuario by name.
 */
package com.drasavo.gestao.data.local

data class ResultadoSincronizacaoSuporte(
    val sucessoComunicacao: Boolean,
    val enviadosAoServidor: Int,
    val atualizadosDoServidor: Int,
    val pendentesLocais: Int,
    val endpointPendenteBackend: Boolean = false,
    val mensagemUsuario: String
)
