package com.drasavo.gestao.domain

/** Status estruturado para distinguir ausência validada de falha de consulta. */
enum class StatusRespostaChat {
    VIAGENS_ENCONTRADAS,
    DADOS_PARCIAIS_OFFLINE,
    SEM_VIAGENS_CONFIRMADO,
    /**
     * This is kept apart from SEM_VIAGENS_CONFIRMADO so a failed query is never reported as
     * confirmed absence.
     */
    INDETERMINADO_FALHA_CONSULTA_OU_SYNC,
    DATA_INVALIDA,
    ERRO_NAO_AUTENTICADO,
}
