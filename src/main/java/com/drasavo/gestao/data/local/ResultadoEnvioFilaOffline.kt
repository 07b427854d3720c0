/*
 * Reports an offline-queue send with the sent keys, new server versions, the remaining
 * ItemFilaSincronizacao entries and failure counts; escritaIndisponivel defaults to false.
 */
package com.drasavo.gestao.data.local

data class ResultadoEnvioFilaOffline(
    val enviadasSucesso: Set<String>,
    val novasVersoesServidor: Map<String, Int>,
    val filaRestante: List<ItemFilaSincronizacao>,
    val conflitosDetectados: Int,
    val falhasRedeRetidasNaFila: Int,
    val escritaIndisponivel: Boolean = false
)
