/*
 * Checks one trip against others for vehicle clashes and returns the ids of clashing trips. Trips
 * that don't occupy the fleet, are on an incompatible vehicle, or have day ranges that don't
 * overlap are skipped. The rest are split by full date-time periods into confirmed conflicts or
 * pending cases. Dates and times come from AgendaRegras. If the new trip's departure date is null,
 * the result is empty.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.LocalDateTime

object DisponibilidadeSegura {
    /**
     * Compara a viagem com as outras do mesmo veículo que ocupam a frota: períodos completos que se
     * sobrepõem são conflito confirmado; dias em comum com horário incompleto ficam a conferir.
     * Períodos que apenas se tocam (fim 12:00, início 12:00) não conflitam.
     */
    fun verificar(nova: ResumoViagem, outras: List<ResumoViagem>): VerificacaoDisponibilidade {
        if (!ocupaFrota(nova)) return VerificacaoDisponibilidade(emptyList(), emptyList())
        val conflitos = mutableListOf<String>()
        val pendencias = mutableListOf<String>()
        val dias = dias(nova) ?: return VerificacaoDisponibilidade(emptyList(), emptyList())
        val periodo = periodo(nova)
        outras.forEach { outra ->
            if (outra.id == nova.id || !ocupaFrota(outra)) return@forEach
            // Vehicle names are trimmed and lowercased before comparing, so " Van" and "van"
            // match.
            if (!mesmoVeiculo(nova.veiculo.trim().lowercase(), outra.veiculo.trim().lowercase())) return@forEach
            val diasOutra = dias(outra) ?: return@forEach
            // Day ranges are inclusive: a trip ending on the 10th and another starting on the 10th
            // still go on to the period check.
            if (dias.second.isBefore(diasOutra.first) || diasOutra.second.isBefore(dias.first)) return@forEach
            val periodoOutra = periodo(outra)
            when {
                // Complete periods that don't overlap fall through the when and land in neither
                // list.
                periodo == null || periodoOutra == null -> pendencias += outra.id
                periodo.first.isBefore(periodoOutra.second) && periodoOutra.first.isBefore(periodo.second) -> conflitos += outra.id
            }
        }
        return VerificacaoDisponibilidade(conflitos, pendencias)
    }

    private fun dias(v: ResumoViagem): Pair<LocalDate, LocalDate>? {
        val saida = AgendaRegras.data(v.dataSaida) ?: return null
        // The end day prefers dataFimServico, then dataRetorno, else the departure day, so a trip
        // with neither spans one day.
        val fim = listOf(v.dataFimServico, v.dataRetorno).firstNotNullOfOrNull { it?.let(AgendaRegras::data) } ?: saida
        return saida to fim
    }

    // Início e fim completos: fim real do serviço, senão o horário do retorno.
    private fun periodo(v: ResumoViagem): Pair<LocalDateTime, LocalDateTime>? {
        val inicio = AgendaRegras.data(v.dataSaida)?.atTime(v.horaSaida?.let(AgendaRegras::horario) ?: return null) ?: return null
        val fim = fimCompleto(v.dataFimServico, v.horaFimServico) ?: fimCompleto(v.dataRetorno, v.horaRetorno) ?: return null
        // An end that is not after the start yields null, so that trip is reported as pending
        // rather than checked for conflict.
        return if (fim.isAfter(inicio)) inicio to fim else null
    }

    private fun fimCompleto(dia: String?, hora: String?): LocalDateTime? {
        val d = dia?.let(AgendaRegras::data) ?: return null
        val h = hora?.let(AgendaRegras::horario) ?: return null
        return d.atTime(h)
    }

    /**
     * The status match is exact and case-sensitive against the listed values.
     */
    private fun ocupaFrota(v: ResumoViagem): Boolean =
        v.tipoOperacao != "repassada_parceiro" &&
            v.situacao !in setOf("cancelada", "cancelado", "cotacao", "orcamento", "rascunho")

    /**
     * "onibus" and "van" never match each other; otherwise the names must be equal or one must be
     * "ambos", so "ambos" and "van" can clash.
     */
    private fun mesmoVeiculo(a: String, b: String): Boolean = !(a == "onibus" && b == "van") && !(a == "van" && b == "onibus") && (a == b || a == "ambos" || b == "ambos")
}
