/*
 * Finishes every pending durable registration stored for an account and returns how many were
 * read. Each stored payload is decoded into an IntencaoCadastro and checked to belong to this
 * account and trip. It is then sent down exactly one of three RecuperacaoCadastro paths: financial
 * audit, trip-only edit, or full itinerary. A failed check throws and stops the loop, so that
 * intent and any later ones stay pending for the next run.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente

internal suspend fun recuperarProtegidoPendentes(
    db: AppDatabase,
    conta: String,
    context: Context
): Int {
    val pendentes = db.viagemDao().listarCadastrosPendentes(conta)
    pendentes.forEach { entidade ->
        val intencao = CadastroDuravel.json.decodeFromString<IntencaoCadastro>(entidade.payload)
        // Payload, row and trip must agree on the account and intent id, so a payload can never be
        // replayed under another company.
        require(intencao.id == entidade.id && entidade.empresaId == conta && intencao.viagem.empresaId == conta)
        require(intencao.pontos.all { it.viagemId == intencao.viagem.id })
        // Point ids must be unique.
        require(intencao.pontos.map { it.id }.distinct().size == intencao.pontos.size)
        // somenteFinanceiro is tested first, so it wins if an intent also has somenteViagem set.
        if (intencao.somenteFinanceiro) {
            val auditoriaFinanceira = RecuperarProtegidoAuditoriaFinanceira(
                intencao = intencao,
                db = db,
                conta = conta,
                context = context
            )
            RecuperacaoCadastro.executarAuditoriaFinanceira(
                intencao,
                auditoriaFinanceira
            )
            // Ends only this intent's lambda call; the loop goes on with the next pending row.
            return@forEach
        }
        if (intencao.somenteViagem) {
            RecuperacaoCadastro.executarEdicaoViagem(
                intencao,
                RecuperacaoProtegidaEmpresa(db = db, conta = conta, cadastro = intencao, context = context)
            )
            return@forEach
        }
        // Full itinerary recovery also checks both stored snapshots, the trip sheet and the
        // observations, before anything is written back.
        require(
            CadastroDuravel.json.decodeFromString<FichaComplementarViagem>(
                intencao.fichaDepois
            ).viagemId == intencao.viagem.id
        )
        require(
            CadastroDuravel.json
                .decodeFromString<List<ItemObservacaoInteligente>>(intencao.observacoesDepois)
                .all { it.empresaId == conta && it.viagemId == intencao.viagem.id }
        )
        SincronizacaoAgendaManager.validarArmazenamentoFilas(context, conta)
        RecuperacaoCadastro.executar(
            intencao,
            RecuperacaoProtegidaItinerario(
                db = db,
                conta = conta,
                cadastro = intencao,
                cfg = context.getSharedPreferences("vepc_cfg_empresa_$conta", Context.MODE_PRIVATE),
                chaveFicha = "ficha_viagem_${intencao.viagem.id}",
                obs = ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(context, conta),
                chaveObs = "obs_hist_${conta}_${intencao.viagem.id}",
                context = context
            )
        )
    }
    // The count is the list size read at the start, and it is returned only when no intent threw.
    return pendentes.size
}

/**
 * Adapts one financial intent to the audit callbacks: validate the stored entry, project the
 * history event, then mark the intent done.
 */
private class RecuperarProtegidoAuditoriaFinanceira(
    private val intencao: IntencaoCadastro,
    private val db: AppDatabase,
    private val conta: String,
    private val context: Context
) : ProjecaoAuditoriaFinanceira {
    /**
     * Reads the entry from the argument, not the constructor field, and compares it with ==
     * against the entries stored for its trip.
     */
    override suspend fun validarLancamento(intencao: IntencaoCadastro) {
        // The entry was inserted in the same transaction as the intent, so it must still be
        // stored exactly as the intent holds it.
        val lancamento = requireNotNull(intencao.lancamentoFinanceiro)
        check(db.viagemDao().listarLancamentos(conta, lancamento.viagemId).any { it == lancamento }) {
            "Lançamento ausente ou alterado; intenção preservada."
        }
    }

    override fun gravarHistorico() {
        CadastroDuravel.projetarEvento(context, conta, intencao.viagem.id, requireNotNull(intencao.historicoFinanceiro))
    }

    override suspend fun concluir() {
        // Exactly one updated row is accepted; zero rows throws, so the intent stays pending.
        check(db.viagemDao().concluirCadastro(conta, intencao.id) == 1) { "Intenção contábil não foi concluída; será reavaliada." }
    }
}
