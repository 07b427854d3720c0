package com.drasavo.gestao.domain

/** Mescla: data de saída — equivalente a [DataSaidaComparadorConsulta]. */
internal class DataSaidaComparadorMescla<T> : Comparator<T> {
    /**
     * The cast fails for any other element type. compareValues puts null dates first.
     */
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as ViagemOperacional).dataSaida, (o2 as ViagemOperacional).dataSaida)
    }
}
