package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode stored data missing any of
 * these keys. A missing field takes its default, so an empty record reads as not connected, in
 * MODO_A_COLETA, with no pending signup nonce or URL.
 */
@Serializable
data class ConfiguracaoWhatsAppEmpresa(
    val modoCoexistenciaAtivo: Boolean = true,
    val numeroWhatsAppExibicao: String = "",
    val interpretarConfirmacoesPorIA: Boolean = true,
    val webhookConfigurado: Boolean = false,
    val permitirApenasProprietarioConfirmar: Boolean = true,

    // ── Campos Embedded Signup ────────────────────────────────────────────────
    /** Phone Number ID da conta WhatsApp. */
    val phoneNumberId: String = "",
    /** WhatsApp Business Account ID. */
    val businessAccountId: String = "",
    /** Tipo de conta selecionado pelo usuário. */
    val tipoContaSelecionada: String = "BUSINESS",
    /** Estado da conexão. */
    val estadoConexao: String = "NAO_CONECTADO",
    /** Modo de operação atual. */
    val modoOperacao: String = "MODO_A_COLETA",
    val sinal20Opcional: Boolean = true,
    /** Indica se pode usar Coexistência. */
    val coexistenciaElegivel: Boolean = true,
    /** Nonce de estado do fluxo Embedded Signup em andamento. */
    val stateNoncePendente: String? = null,
    /** URL do Embedded Signup pendente. */
    val urlEmbeddedSignupPendente: String? = null,
    val mensagemEstadoUsuario: String = "Seu WhatsApp ainda não está conectado. Toque em Conectar meu WhatsApp para começar."
)
