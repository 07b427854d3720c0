/*
 * Commercial states of the subscription, including trial, pending renewal and blocked for
 * nonpayment.
 */
package com.drasavo.gestao.domain

/** Status comercial da mensalidade. */
enum class StatusMensalidadeComercial {
    EM_DIA,
    PERIODO_TESTE_BETA,
    PENDENTE_RENOVACAO,
    INADIMPLENTE_BLOQUEADO,
    LEGADO_COMPATIVEL,
}
