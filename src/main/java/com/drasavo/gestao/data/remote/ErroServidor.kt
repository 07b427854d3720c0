package com.drasavo.gestao.data.remote

/** Erro da API com o status HTTP e uma mensagem para o usuário. */
open class ErroServidor(
    val httpStatus: Int,
    override val message: String,
    causa: Throwable? = null,
) : Exception(message, causa)
