/*
 * Holds one queued offline operation on a trip for a local account, with its base version, enqueue
 * time, retry count and conflict state.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Fields left out when encoding or decoding take their defaults, so enfileiradoEm becomes the
 * current time in milliseconds.
 */
@Serializable
data class ItemFilaSincronizacao(
    val viagemId: String,
    val contaLocal: String,
    val operacao: OperacaoFilaOffline,
    val versaoBase: Int = 1,
    val enfileiradoEm: Long = System.currentTimeMillis(),
    val tentativas: Int = 0,
    val emConflito: Boolean = false,
    val motivoConflito: String? = null,
)
