/*
 * Date helpers for a calendar whose weeks start on Monday. They parse a start date from text,
 * falling back to today, shift it by months, build a month grid padded with leading nulls, and
 * count departures per day from ISO date strings.
 */
package com.drasavo.gestao.domain

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object CalendarioLocalLogica {
    fun dataInicialSegura(texto: String?, hoje: LocalDate): LocalDate {
        val limpo = texto?.trim()?.takeIf { it.isNotEmpty() } ?: return hoje
        return runCatching { LocalDate.parse(limpo) }.getOrNull()
            ?: runCatching {
                // Tried only when ISO parsing fails. STRICT rejects impossible dates such as
                // 31/02/2024, which then fall back to hoje.
                LocalDate.parse(limpo, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
            }.getOrNull()
            ?: hoje
    }

    fun moverMes(data: LocalDate, meses: Long): LocalDate = data.plusMonths(meses)

    /** Segunda-feira = posição 0. */
    fun inicioNaSegunda(mes: YearMonth): Int = mes.atDay(1).dayOfWeek.value - 1

    fun contarSaidas(datas: List<String>): Map<LocalDate, Int> = datas
        .mapNotNull { texto -> runCatching { LocalDate.parse(texto) }.getOrNull() }
        .groupingBy { it }
        .eachCount()

    fun diasDoMes(mes: YearMonth): List<LocalDate?> {
        // A month whose day 1 is a Wednesday gets two leading nulls, so day 1 lands in column 2.
        val vazios = List(inicioNaSegunda(mes)) { null }
        return vazios + (1..mes.lengthOfMonth()).map { mes.atDay(it) }
    }
}
