/*
 * Adapts ViagemOperacional trips to the non-blocking fleet check and turns its warning into a
 * ResultadoAnaliseConflito with a severity level. Each trip is copied field by field into a
 * Registro. AvisoFrotaNaoBloqueante.analisar then runs once over the target and the list, and its
 * outcome selects one of three levels.
 */
package com.drasavo.gestao.domain

/**
 * Adapta o aviso não-bloqueante para ViagemOperacional.
 */
object AvisoFrotaOperacional {
    private fun paraRegistro(v: ViagemOperacional) = AvisoFrotaNaoBloqueante.Registro(
        id = v.id,
        empresaId = v.empresaId,
        veiculoId = v.veiculoId,
        placa = v.placaVeiculo,
        classeVeiculo = v.tipoVeiculo,
        dataSaida = v.dataSaida,
        horaSaida = v.horaSaida,
        dataRetorno = v.dataRetorno,
        horaRetorno = v.horaRetorno,
        dataFimServico = v.dataFimServico,
        horaFimServico = v.horaFimServico,
        situacao = v.situacao,
        tipoOperacao = v.tipoOperacao
    )

    /**
     * The result carries the core's sorted ids, so the target trip itself never appears among the
     * conflicting ids.
     */
    fun analisar(alvo: ViagemOperacional, cadastradas: List<ViagemOperacional>): ResultadoAnaliseConflito {
        val aviso = AvisoFrotaNaoBloqueante.analisar(
            alvo = paraRegistro(alvo),
            cadastradas = cadastradas.map(::paraRegistro)
        )

        // A proven overlap outranks undetermined availability, so undetermined ids are reported,
        // with disponibilidadeIndeterminada set to true, only when no overlap was proven; an
        // inadmissible target reaches the else branch.
        return when {
            aviso.idsSobreposicaoComprovada.isNotEmpty() -> ResultadoAnaliseConflito(
                nivel = NivelAlertaConflito.CONFLITO_FISICO_CRITICO,
                mensagem = aviso.aviso ?: "Verifique a disponibilidade física do veículo.",
                viagensConflitantesIds = aviso.idsSobreposicaoComprovada,
                disponibilidadeIndeterminada = false
            )
            aviso.idsDisponibilidadeIndeterminada.isNotEmpty() -> ResultadoAnaliseConflito(
                nivel = NivelAlertaConflito.AVISO_AMBIGUIDADE,
                mensagem = aviso.aviso ?: "Verifique horários incompletos da frota.",
                viagensConflitantesIds = aviso.idsDisponibilidadeIndeterminada,
                disponibilidadeIndeterminada = true
            )
            else -> ResultadoAnaliseConflito(
                nivel = NivelAlertaConflito.SEM_CONFLITO,
                mensagem = "Sem sobreposição comprovada do mesmo veículo identificado.",
                viagensConflitantesIds = emptyList(),
                disponibilidadeIndeterminada = false
            )
        }
    }
}
