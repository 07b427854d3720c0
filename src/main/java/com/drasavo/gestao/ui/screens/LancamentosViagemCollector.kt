/*
 * A flow collector that keeps only emitted lancamentos whose viagemId matches the current trip id,
 * passing them to definirLancamentos. It reads that id again on each emission.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.flow.FlowCollector

internal class LancamentosViagemCollector(
    private val viagem: MutableState<ViagemEntity>,
    private val lancamentos: MutableState<List<LancamentoFinanceiroEntity>>
) : FlowCollector<List<LancamentoFinanceiroEntity>> {
    override suspend fun emit(value: List<LancamentoFinanceiroEntity>) {
        definirLancamentos(lancamentos, value.filter { it.viagemId == viagemDoEstado(viagem).id })
    }
}
