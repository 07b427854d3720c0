/*
 * Draft of trip fields whose text values default to empty, except return date and time, which
 * default to null.
 */
package com.drasavo.gestao.assistente

data class RascunhoConversa(
    val cliente: String = "",
    val origem: String = "",
    val destino: String = "",
    val data: String = "",
    val hora: String = "",
    val veiculo: String = "",
    val dataRetorno: String? = null,
    val horaRetorno: String? = null
)
