/*
 * Immutable synchronization outcome in which only sucesso and mensagem are required; every count
 * defaults to zero and identidade defaults to null.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.remote.IdentidadeOficial

data class ResultadoSincronizacaoServidor(
    val sucesso: Boolean,
    val mensagem: String,
    val novasIncorporadas: Int = 0,
    val enviadasAoServidor: Int = 0,
    val pendentesFilaOffline: Int = 0,
    val conflitos: Int = 0,
    val identidade: IdentidadeOficial? = null
)
