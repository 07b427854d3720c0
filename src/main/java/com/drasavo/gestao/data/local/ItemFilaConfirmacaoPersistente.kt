package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Representação serializável de um item da fila de confirmação.
 */
@Serializable
data class ItemFilaConfirmacaoPersistente(
    val idempotencyKey: String,
    val viagemId: String,
    val contaLocal: String,
    val versaoBase: Int = 1,
    val enfileiradoEm: Long = System.currentTimeMillis(),
    val tentativas: Int = 1,
    val ultimoErro: String? = null,
    val emConflitoFrota: Boolean = false,
)
