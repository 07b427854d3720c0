package com.drasavo.gestao.data.remote

/**
 * Conflito (HTTP 409) na sincronização, com a versão atual do servidor ou a
 * viagem já existente, quando informadas.
 */
class ErroConflitoSincronizacao(
    override val message: String,
    val versaoAtual: Int? = null,
    val viagemExistenteId: String? = null,
) : ErroServidor(409, message)
