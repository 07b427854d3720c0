/*
 * Orders trips ascending by the data string, compared lexically via compareValues.
 */
package com.drasavo.gestao.assistente

class OrdenarPorData : Comparator<ViagemParaConsulta> {
    override fun compare(o1: ViagemParaConsulta, o2: ViagemParaConsulta): Int = compareValues(o1.data, o2.data)
}
