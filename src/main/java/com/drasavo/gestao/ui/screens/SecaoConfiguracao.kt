/*
 * Declares the settings sections, each with a fixed display title and subtitle passed through the
 * constructor. Declaration order sets each constant's ordinal and the order of `entries`.
 */
package com.drasavo.gestao.ui.screens

enum class SecaoConfiguracao(val titulo: String, val subtitulo: String) {
    /**
     * The subtitle names the same three areas that MINHA_EMPRESA, MEU_PERFIL and VEICULOS each
     * cover separately.
     */
    PERFIL_EMPRESA_VEICULOS("Minha empresa e veículos", "Dados da empresa, meu perfil e frota"),
    INTEGRACAO_WHATSAPP("WhatsApp", "Conexão e número comercial"),
    VOZ_ACESSIBILIDADE("Notificações, voz e acessibilidade", "Avisos, microfone e facilidade de uso"),
    NOTIFICACOES("Notificações", "Viagens salvas, conflitos, pendências e alterações"),
    SEGURANCA_CONTA("Conta e segurança", "Sessão, acesso e permissões"),
    HISTORICO_DADOS("Dados e sincronização", "Sincronização, histórico e importações"),
    AJUDA_SUGESTOES("Ajuda e sugestões", "Comunicar problemas, enviar sugestões e acompanhar chamados"),
    SOBRE_APLICATIVO("Sobre o aplicativo", "Versão instalada"),
    MINHA_EMPRESA("Minha empresa", "Nome, responsável, contato e foto/logotipo"),
    MEU_PERFIL("Meu perfil", "Identificação do usuário conectado e função"),
    VEICULOS("Veículos", "Frota própria da empresa")
}
