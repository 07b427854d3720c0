/*
 * Three alert levels for conflicts, declared from SEM_CONFLITO through CONFLITO_FISICO_CRITICO.
 */
package com.drasavo.gestao.domain

enum class NivelAlertaConflito {
    SEM_CONFLITO,
    AVISO_AMBIGUIDADE,
    CONFLITO_FISICO_CRITICO
}
