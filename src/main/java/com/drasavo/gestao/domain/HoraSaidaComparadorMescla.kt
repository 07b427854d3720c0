/*
 * Works the same way as the query variant: the wrapped comparator decides first, and only on a tie
 * is horaSaida compared, with null treated as midnight.
 */
package com.drasavo.gestao.domain

import java.time.LocalTime

/** Mescla: hora de saída. */
internal class HoraSaidaComparadorMescla<T>(private val comparadorAnterior: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val comparacaoDatas = comparadorAnterior.compare(o1, o2)
        if (comparacaoDatas != 0) return comparacaoDatas
        val h1 = (o1 as ViagemOperacional).horaSaida ?: LocalTime.MIN
        val h2 = (o2 as ViagemOperacional).horaSaida ?: LocalTime.MIN
        return compareValues(h1, h2)
    }
}
