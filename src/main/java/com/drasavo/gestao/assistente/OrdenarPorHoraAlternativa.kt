/*
 * Same ascending hora ordering, with a null hora treated as "99:99" and placed last.
 */
package com.drasavo.gestao.assistente

class OrdenarPorHoraAlternativa : Comparator<ViagemParaConsulta> {
    override fun compare(o1: ViagemParaConsulta, o2: ViagemParaConsulta): Int = compareValues(o1.hora ?: "99:99", o2.hora ?: "99:99")
}
