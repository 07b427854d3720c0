/*
 * Six constants classifying financial reliability, from confirmed synced data through offline,
 * incomplete, restricted and error states.
 */
package com.drasavo.gestao.domain

enum class NivelConfiabilidadeFinanceira {
    CONFIRMADO_SINCRONIZADO,
    PARCIAL_OFFLINE,
    INCOMPLETO_FALTA_DATA_OU_VALOR,
    RESTRITO_PERFIL_CONSULTA,
    ERRO_NAO_AUTENTICADO,
    PERIODO_NAO_IDENTIFICADO
}
