/*
 * Immutable outcome record for a support operation; chamado may be null, and
 * endpointPendenteBackend defaults to false when omitted.
 */
package com.drasavo.gestao.data.local

data class ResultadoOperacaoSuporte(
    val valido: Boolean,
    val salvoLocalmente: Boolean,
    val recebidoPeloServidor: Boolean,
    val chamado: ChamadoSuporteVepc?,
    val mensagemUsuario: String,
    val endpointPendenteBackend: Boolean = false
)
