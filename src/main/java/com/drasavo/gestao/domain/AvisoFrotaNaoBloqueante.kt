/*
 * Checks whether a trip record uses the same physical vehicle as other trips of the same company
 * at overlapping times, and builds a warning that never blocks saving. analisar filters the
 * candidates with admissivel and identificacaoFisicaIgual, then comparar rates each pair as no
 * overlap, undetermined or proven overlap. The ids are collected into two sorted lists with one
 * message, and proven overlaps take precedence over undetermined ones.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale

object AvisoFrotaNaoBloqueante {

    data class Registro(
        val id: String,
        val empresaId: String,
        val veiculoId: String?,
        val placa: String?,
        val classeVeiculo: String,
        val dataSaida: LocalDate,
        val horaSaida: LocalTime?,
        val dataRetorno: LocalDate?,
        val horaRetorno: LocalTime?,
        val dataFimServico: LocalDate?,
        val horaFimServico: LocalTime?,
        val situacao: String,
        val tipoOperacao: String
    )

    data class Aviso(
        val idsSobreposicaoComprovada: List<String>,
        val idsDisponibilidadeIndeterminada: List<String>,
        val aviso: String?
    ) {
        val existeAviso: Boolean
            get() = idsSobreposicaoComprovada.isNotEmpty() ||
                idsDisponibilidadeIndeterminada.isNotEmpty()
    }

    /**
     * Normalizes a plate for comparison: null becomes empty, letters are upper-cased and anything
     * that is not a letter or digit is dropped, so " abc-1d23 " becomes "ABC1D23".
     */
    private fun placa(valor: String?): String =
        valor.orEmpty()
            .uppercase()
            .filter { it.isLetterOrDigit() }

    private fun identificacaoFisicaIgual(alvo: Registro, outro: Registro): Boolean {
        val idAlvo = alvo.veiculoId?.trim()?.takeIf(String::isNotEmpty)
        val idOutro = outro.veiculoId?.trim()?.takeIf(String::isNotEmpty)
        val placaAlvo = placa(alvo.placa)
        val placaOutro = placa(outro.placa)

        // The vehicles match if the trimmed non-blank ids are equal or the non-empty normalized
        // plates are equal; two blank ids or two empty plates never count as a match.
        return (idAlvo != null && idOutro != null && idAlvo == idOutro) ||
            (placaAlvo.isNotEmpty() && placaOutro.isNotEmpty() && placaAlvo == placaOutro)
    }

    private fun admissivel(registro: Registro): Boolean {
        // Partner-forwarded operations and cancelled, budget or quotation situations are excluded;
        // the situation is trimmed and lower-cased first, the operation type is only lower-cased.
        if (registro.tipoOperacao.lowercase() == "repassada_parceiro") return false
        val situacao = registro.situacao.trim().lowercase()
        return situacao !in setOf("cancelada", "cancelado", "orcamento", "cotacao")
    }

    /**
     * The end day falls back from service end to return date to departure day, so a record with
     * neither date ends on its departure day.
     */
    private fun fimDia(registro: Registro): LocalDate =
        registro.dataFimServico ?: registro.dataRetorno ?: registro.dataSaida

    /**
     * The end hour falls back independently of the end day, so a service end date without a
     * service end hour is paired with the return hour.
     */
    private fun fimHora(registro: Registro): LocalTime? =
        registro.horaFimServico ?: registro.horaRetorno

    // 0 = sem sobreposição, 1 = horários incompletos ou inválidos, 2 = sobreposição comprovada
    private fun comparar(alvo: Registro, outro: Registro): Int {
        val inicioAlvoDia = alvo.dataSaida
        val fimAlvoDia = fimDia(alvo)
        val inicioOutroDia = outro.dataSaida
        val fimOutroDia = fimDia(outro)

        // Day-level pre-check with inclusive days: days 1–3 against days 4–6 give 0, while days
        // 1–3 against days 3–5 go on to the hour check.
        if (fimAlvoDia.isBefore(inicioOutroDia) || fimOutroDia.isBefore(inicioAlvoDia)) {
            return 0
        }

        val inicioAlvo = alvo.horaSaida?.let(inicioAlvoDia::atTime)
        val inicioOutro = outro.horaSaida?.let(inicioOutroDia::atTime)
        val fimAlvo = fimHora(alvo)?.let(fimAlvoDia::atTime)
        val fimOutro = fimHora(outro)?.let(fimOutroDia::atTime)

        // A missing hour, or an end that is not strictly after its start, makes an overlap
        // unprovable, so the pair is rated undetermined.
        if (
            inicioAlvo == null || fimAlvo == null ||
            inicioOutro == null || fimOutro == null ||
            !fimAlvo.isAfter(inicioAlvo) || !fimOutro.isAfter(inicioOutro)
        ) {
            return 1
        }

        // The intervals are half-open: 08:00–12:00 and 12:00–14:00 on the same day touch only at
        // 12:00 and give 0.
        return if (inicioAlvo.isBefore(fimOutro) && inicioOutro.isBefore(fimAlvo)) {
            2
        } else {
            0
        }
    }

    fun analisar(
        alvo: Registro,
        cadastradas: List<Registro>
    ): Aviso {
        if (!admissivel(alvo)) return Aviso(emptyList(), emptyList(), null)

        // Sorted sets drop duplicate ids and return them in natural string order.
        val sobreposicoes = sortedSetOf<String>()
        val indeterminadas = sortedSetOf<String>()

        cadastradas.forEach { outra ->
            if (outra.id == alvo.id) return@forEach
            // Skips the target itself, trips of other companies, inadmissible trips and other
            // vehicles before any time comparison.
            if (outra.empresaId != alvo.empresaId || !admissivel(outra)) return@forEach
            if (!identificacaoFisicaIgual(alvo, outra)) return@forEach

            when (comparar(alvo, outra)) {
                2 -> sobreposicoes += outra.id
                1 -> indeterminadas += outra.id
            }
        }

        val mensagem = when {
            sobreposicoes.isNotEmpty() ->
                "Aviso: mesmo veículo físico possui viagens com horários sobrepostos. " +
                    "Confira a logística; salvamento não bloqueado."
            indeterminadas.isNotEmpty() ->
                "Aviso: mesmo veículo com horários incompletos. " +
                    "Confira retorno/fim do serviço; salvamento não bloqueado."
            else -> null
        }

        return Aviso(
            idsSobreposicaoComprovada = sobreposicoes.toList(),
            idsDisponibilidadeIndeterminada = indeterminadas.toList(),
            aviso = mensagem
        )
    }
}
