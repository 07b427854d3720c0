/*
 * Ascending hora ordering as strings; null hora becomes "99:99", so "08:00" precedes it.
 */
package com.drasavo.gestao.assistente

class OrdenarPorHoraLambda41 : Comparator<ViagemParaConsulta> {
    override fun compare(o1: ViagemParaConsulta, o2: ViagemParaConsulta): Int = compareValues(o1.hora ?: "99:99", o2.hora ?: "99:99")
}
