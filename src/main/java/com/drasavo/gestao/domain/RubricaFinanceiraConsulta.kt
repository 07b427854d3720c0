/*
 * Financial categories a query can target, including a complete summary.
 */
package com.drasavo.gestao.domain

enum class RubricaFinanceiraConsulta {
    VALOR_CONTRATADO,
    VALOR_RECEBIDO,
    DESPESA,
    SALDO_PENDENTE,
    RESULTADO_CAIXA,
    ESTORNOS,
    RESUMO_COMPLETO
}
