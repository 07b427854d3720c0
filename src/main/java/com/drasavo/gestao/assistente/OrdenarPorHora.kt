/*
 * Orders trips by hora ascending; a missing hora becomes "99:99" and sorts last.
 */
package com.drasavo.gestao.assistente

class OrdenarPorHora : Comparator<ViagemParaConsulta> {
    override fun compare(o1: ViagemParaConsulta, o2: ViagemParaConsulta): Int = compareValues(o1.hora ?: "99:99", o2.hora ?: "99:99")
}
