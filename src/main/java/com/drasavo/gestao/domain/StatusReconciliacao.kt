/*
 * Outcome categories when reconciling a record, ranging from new or unchanged to needing human
 * confirmation.
 */
package com.drasavo.gestao.domain

enum class StatusReconciliacao {
    NOVA,
    INALTERADA,
    ALTERADA,
    POSSIVEL_DUPLICACAO,
    DADOS_INCOMPLETOS,
    CONFIRMACAO_HUMANA,
}
