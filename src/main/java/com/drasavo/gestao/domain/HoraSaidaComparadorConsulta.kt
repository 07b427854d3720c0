/*
 * Breaks ties of the wrapped comparator by horaSaida. A missing time counts as LocalTime.MIN, so
 * trips without a time sort first within their date.
 */
package com.drasavo.gestao.domain

import java.time.LocalTime

/** Segundo critério: hora de saída (quando a data empata). */
internal class HoraSaidaComparadorConsulta<T>(private val comparadorAnterior: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val comparacaoDatas = comparadorAnterior.compare(o1, o2)
        if (comparacaoDatas != 0) return comparacaoDatas
        val h1 = (o1 as ViagemOperacional).horaSaida ?: LocalTime.MIN
        val h2 = (o2 as ViagemOperacional).horaSaida ?: LocalTime.MIN
        return compareValues(h1, h2)
    }
}
