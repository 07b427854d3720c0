package com.drasavo.gestao.domain

object SinalizacaoAgenda {
    /**
     * Sinaliza cada viagem pelo resultado de [DisponibilidadeSegura.verificar] contra as demais:
     * conflito confirmado vira horários sobrepostos; dia em comum a conferir vira mesma data.
     */
    fun analisar(viagens: List<ResumoViagem>): Map<String, SinalizacaoViagem> = viagens.mapNotNull { v ->
        val verificacao = DisponibilidadeSegura.verificar(v, viagens)
        when {
            verificacao.conflitosConfirmados.isNotEmpty() ->
                v.id to SinalizacaoViagem(TipoSinalizacaoAgenda.HORARIOS_SOBREPOSTOS_CONFERIR, verificacao.conflitosConfirmados.toSet())
            verificacao.pendenciasDeConferencia.isNotEmpty() ->
                v.id to SinalizacaoViagem(TipoSinalizacaoAgenda.MESMA_DATA_CONFERIR, verificacao.pendenciasDeConferencia.toSet())
            else -> null
        }
    }.toMap()
}
