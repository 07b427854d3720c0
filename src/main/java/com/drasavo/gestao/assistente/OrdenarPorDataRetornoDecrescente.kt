/*
 * Orders trips newest first by dataRetorno, falling back to data when dataRetorno is null.
 */
package com.drasavo.gestao.assistente

class OrdenarPorDataRetornoDecrescente : Comparator<ViagemParaConsulta> {
    override fun compare(o1: ViagemParaConsulta, o2: ViagemParaConsulta): Int =
        compareValues(o2.dataRetorno ?: o2.data, o1.dataRetorno ?: o1.data)
}
