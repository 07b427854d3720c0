/*
 * Snapshot of the WhatsApp connection state; its defaults describe an inactive bot and an
 * unauthorized webhook, with text-file import still available.
 */
package com.drasavo.gestao.domain.whatsapp

data class StatusConexaoWhatsApp(
    val botAtivo: Boolean = false,
    val webhookAutorizado: Boolean = false,
    val motivoPendente: String = "Aguardando autorização e credenciais do WhatsApp Cloud API da empresa. " +
        "Limitação técnica real: a API oficial não disponibiliza histórico retroativo de 60 dias sem webhook ativo prévio. " +
        "Importação segura por arquivo exportado de conversa (.txt) ativa e homologada.",
    val canalExportacaoTxtDisponivel: Boolean = true
)
