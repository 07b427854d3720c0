/*
 * Outcomes of confirming a trip: confirmed on the server, blocked for a stated reason, or kept as
 * a draft when offline.
 */
package com.drasavo.gestao.domain

enum class StatusConfirmacaoViagem {
    CONFIRMADA_SERVIDOR,
    BLOQUEADA_PERFIL_SEM_PERMISSAO,
    BLOQUEADA_DADOS_OBRIGATORIOS,
    BLOQUEADA_CONFLITO_FROTA,
    ERRO_OFFLINE_MANTIDO_RASCUNHO,
}
