/*
 * Holds the WhatsApp channel connection state as reported by the backend. The defaults describe a
 * disconnected channel with an unverified webhook, no display number and no drafts.
 */
package com.drasavo.gestao.ui.screens

data class EstadoConexaoWhatsAppBackend(
    val confirmadoPeloServidor: Boolean,
    val modoCoexistencia: Boolean,
    val modoCoexistenciaAtivo: Boolean,
    val statusCanal: String = "desconectado",
    val estadoConexao: String = "NAO_CONECTADO",
    val modoOperacao: String = "MODO_A_COLETA",
    val sinal20Opcional: Boolean = true,
    val webhookFuncionalVerificado: Boolean = false,
    val numeroExibicao: String? = null,
    val rascunhos: List<RascunhoWhatsAppUi> = emptyList(),
)
