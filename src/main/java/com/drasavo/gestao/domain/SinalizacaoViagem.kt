/*
 * Holds one soft agenda flag for a trip, with its type and the related identifiers. aviso derives
 * a fixed check-the-schedule message from tipo.
 */
package com.drasavo.gestao.domain

data class SinalizacaoViagem(
    val tipo: TipoSinalizacaoAgenda,
    val relacionados: Set<String>,
) {
    val aviso: String
        get() = when (tipo) {
            TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR ->
                "Horários sobrepostos com outra viagem do mesmo veículo. Confira a agenda."
            TipoSinalizacaoAgenda.MESMA_DATA_CONFERIR ->
                "Outra viagem do mesmo veículo na mesma data. Confira os horários."
        }
}
