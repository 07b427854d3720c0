/*
 * Builds a reversal for a financial entry of the current trip and returns it with a summary
 * message; nothing is saved here. It checks the scope, then finds the entry's version in the
 * passed list and confirms it can still be reversed. Only then does it derive the reversal and tag
 * its description with author and company.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.domain.FinanceiroRegras

internal class EstornoConcluidoAction(
    private val alvo: LancamentoFinanceiroEntity,
    private val empresaId: String,
    private val motivoLimpo: String,
    private val viagem: MutableState<ViagemEntity>,
    private val identidade: IdentidadeOficial,
) : suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String> {
    override suspend operator fun invoke(
        lancamentosAtuais: List<LancamentoFinanceiroEntity>,
    ): Pair<LancamentoFinanceiroEntity, String> {
        // Throws IllegalArgumentException when the entry belongs to another company or another
        // trip than the one now held in state.
        require(alvo.empresaId == empresaId && alvo.viagemId == viagemAtual(viagem).id) { "Escopo inválido" }
        // The list's version is used instead of alvo, so the reversal check sees current data. An
        // id absent from the list throws IllegalStateException.
        val existenteAtual = lancamentosAtuais.firstOrNull { it.id == alvo.id }
            ?: error("Lançamento não encontrado")
        require(FinanceiroRegras.podeEstornar(existenteAtual, lancamentosAtuais)) {
            "Lançamento já estornado"
        }

        val estorno = FinanceiroRegras.gerarLancamentoEstorno(existenteAtual, motivoLimpo)
        // The message shows only the first 8 characters of the id. For example, an id
        // "a1b2c3d4-9f…" shows as "#a1b2c3d4".
        return estorno.copy(
            descricao = "${estorno.descricao} • Autor: ${identidade.usuario.id} • Empresa: ${identidade.empresa.id} • Registro local pendente de sincronização",
        ) to "Estorno contábil registrado para lançamento #${alvo.id.take(8)}: $motivoLimpo"
    }
}
