/*
 * Support ticket calls use raw strings, and sending carries an idempotency key.
 */
package com.drasavo.gestao.data.local

interface TransporteSuporteRemoto {
    suspend fun consultarChamados(): String
    suspend fun enviarChamado(
        idempotencyKey: String,
        corpoJson: String
    ): String
}
