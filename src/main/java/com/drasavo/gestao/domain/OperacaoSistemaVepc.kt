/*
 * Lists the system's operations, each flagged as essential or not and paired with a Portuguese
 * display label.
 */
package com.drasavo.gestao.domain

/**
 * Seven constants set essencialTransporte to true and four set it to false, so each new constant
 * must pick a side.
 */
enum class OperacaoSistemaVepc(
    val essencialTransporte: Boolean,
    val descricao: String
) {
    ACESSO_APLICATIVO(true, "Acesso ao aplicativo"),
    CADASTRO_VIAGENS(true, "Cadastro de viagens"),
    CONSULTA_VIAGENS(true, "Consulta de viagens existentes"),
    CORRECAO_INFORMACOES_ESSENCIAIS_VIAGENS(true, "Correção de informações essenciais das viagens"),
    CONSULTA_AGENDA(true, "Consulta da agenda"),
    ACESSO_CENTRAL_AJUDA(true, "Acesso à Central de Ajuda"),
    CONSULTA_SITUACAO_ASSINATURA(true, "Consulta da situação da assinatura"),
    MODULO_FINANCEIRO(false, "Módulo financeiro"),
    RELATORIOS_AVANCADOS(false, "Relatórios avançados"),
    RECURSOS_PREMIUM(false, "Recursos premium"),
    FUNCIONALIDADES_ADICIONAIS_PLANO(false, "Funcionalidades adicionais vinculadas ao plano contratado")
}
