/*
 * One financial entry linked to a trip by viagemId, with its amount in cents and reversal and sync
 * flags.
 */
package com.drasavo.gestao.assistente

data class LancamentoFinanceiroParaConsulta(
    val id: String,
    val viagemId: String,
    val tipo: String,
    val valorCentavos: Long,
    val dataLancamento: String,
    val descricao: String = "",
    val ehEstorno: Boolean = false,
    val sincronizado: Boolean = false
)
