/*
 * Lists the four visibility states an agenda entry can take.
 */
package com.drasavo.gestao.domain

enum class VisibilidadeAgenda {
    ATIVA_PRINCIPAL,
    CONCLUIDA_RECENTE_7_DIAS,
    ARQUIVADA_HISTORICO,
    CANCELADA_HISTORICO
}
