/*
 * Callable object that takes a financial entry and finds its trip by viagemId among the loaded
 * records. When the trip is found, it stores the entry id as the initial reversal id and the trip
 * as the details.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity

internal class AgendaRascunhosEstornarLancamento(
    private val registros: MutableState<List<ViagemEntity>>,
    private val estornoInicialId: MutableState<String>,
    private val detalhes: MutableState<ViagemEntity?>
) : (LancamentoFinanceiroEntity) -> Unit {
    override fun invoke(lancamento: LancamentoFinanceiroEntity) {
        // Only opens the trip details when the entry's trip is among the loaded records
        val entity = getRegistros(registros).firstOrNull {
            it.id == lancamento.viagemId
        } ?: return
        // The entry id is written first and the trip second. Neither is written when the trip is
        // missing.
        setEstornoInicialId(estornoInicialId, lancamento.id)
        setDetalhes(detalhes, entity)
    }
}
