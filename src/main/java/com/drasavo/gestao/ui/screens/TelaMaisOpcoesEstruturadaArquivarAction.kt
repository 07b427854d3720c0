/*
 * Flips the ativo flag of the fleet vehicle whose id matches v, saves the whole new list through
 * the repository, and only then updates the Compose state and reports the outcome.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.VeiculoFrotaItem

/** Arquiva ou reativa o veículo no [ConfiguracaoEmpresaRepository] (preserva histórico no app). */
internal fun TelaMaisOpcoesEstruturadaArquivarAction(
    v: VeiculoFrotaItem,
    ctx: Context,
    contaLocal: String,
    frota: androidx.compose.runtime.MutableState<List<VeiculoFrotaItem>>,
    feedbackLocal: (String) -> Unit
) {
    val novo = !v.ativo
    val atual = frota.value
    // Every item sharing v.id is flipped. If none matches, the list is saved unchanged and the
    // message is still shown.
    val atualizado = atual.map { item -> if (item.id == v.id) item.copy(ativo = novo) else item }
    ConfiguracaoEmpresaRepository.salvarFrota(ctx, contaLocal, atualizado)
    frota.value = atualizado
    feedbackLocal(if (novo) {
        "Veículo reativado na frota."
    } else {
        "Veículo arquivado (histórico preservado)."
    })
}
