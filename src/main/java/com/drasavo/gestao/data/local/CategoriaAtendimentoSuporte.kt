/*
 * Enum of support request categories, each constant paired with a display label in rotulo; kotlinx
 * serialization writes the constant name, not the label.
 */
package com.drasavo.gestao.data.local

import kotlinx.serialization.Serializable

@Serializable
enum class CategoriaAtendimentoSuporte(val rotulo: String) {
    PROBLEMA("Problema"),
    DUVIDA("Dúvida"),
    SUGESTAO_MELHORIA("Sugestão de melhoria"),
    AGENDA_VIAGENS("Agenda e Viagens"),
    CONFIRMACAO_SINCRONIZACAO("Confirmação e Sincronização"),
    FINANCEIRO("Financeiro e Estornos"),
    WHATSAPP("Integração WhatsApp"),
    VOZ_ASSISTENTE("Voz e Assistente"),
    PLANOS_COMERCIAIS("Planos e Mensalidade"),
    CONTA_SEGURANCA("Conta e Segurança"),
    OUTRO("Outros Assuntos")
}
