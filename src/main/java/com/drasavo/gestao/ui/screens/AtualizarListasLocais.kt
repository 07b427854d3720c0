/*
 * Copies each emitted pair of trip and financial-entry lists into two Compose states, trips from
 * the first half and entries from the second, so the screen shows the latest local data.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import kotlinx.coroutines.flow.FlowCollector

internal class AtualizarListasLocais(private val registros: MutableState<List<ViagemEntity>>, private val lancamentosLocais: MutableState<List<LancamentoFinanceiroEntity>>): FlowCollector<Pair<List<ViagemEntity>, List<LancamentoFinanceiroEntity>>> {
    /**
     * Both states are overwritten on every emission, even when a list is empty.
     */
    override suspend fun emit(value: Pair<List<ViagemEntity>, List<LancamentoFinanceiroEntity>>) {
        value.first.let { registros.value = it }
        value.second.let { lancamentosLocais.value = it }
    }
}
