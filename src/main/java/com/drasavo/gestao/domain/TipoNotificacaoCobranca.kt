package com.drasavo.gestao.domain

/** Tipos de notificação de cobrança da mensalidade. */
enum class TipoNotificacaoCobranca {
    /**
     * NENHUMA states that no notice applies without using null. Keep it first, since ordinal order
     * follows the dunning days.
     */
    NENHUMA,
    /** Lembrete amigável de vencimento. */
    LEMBRETE_AMIGAVEL_VENCIMENTO,
    /** Dia 1: aviso de mensalidade pendente. */
    AVISO_PENDENCIA_DIA_1,
    /** Dias 2–4: contagem regressiva. */
    AVISO_CONTAGEM_REGRESSIVA_DIAS_2_A_4,
    /** Dia 5: último aviso. */
    ULTIMO_AVISO_DIA_5,
    /** Dia 6: modo essencial ativo. */
    MODO_ESSENCIAL_ATIVO_DIA_6,
}
