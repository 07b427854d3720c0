/*
 * Orders ViagemOperacional values by dataSaida; any other element type fails the cast when
 * compared.
 */
package com.drasavo.gestao.domain

/** Primeiro critério: data de saída. */
internal class DataSaidaComparadorConsulta<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ViagemOperacional).dataSaida, (o2 as ViagemOperacional).dataSaida)
    }
}
