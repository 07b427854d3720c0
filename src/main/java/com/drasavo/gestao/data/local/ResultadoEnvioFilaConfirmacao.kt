/*
 * Reports a confirmation-queue send with the confirmed keys, String-keyed maps of server versions,
 * audits and fleet warnings, the remaining queue items, and counts of fleet conflicts and retained
 * network failures.
 */
package com.drasavo.gestao.data.local

data class ResultadoEnvioFilaConfirmacao(
    val confirmadasSucesso: Set<String>,
    val novasVersoesServidor: Map<String, Int>,
    val auditoriasPorViagem: Map<String, String>,
    val avisosFrotaPorViagem: Map<String, String>,
    val filaRestante: List<ItemFilaConfirmacaoPersistente>,
    val conflitosFrota: Int,
    val falhasRedeRetidas: Int
)
