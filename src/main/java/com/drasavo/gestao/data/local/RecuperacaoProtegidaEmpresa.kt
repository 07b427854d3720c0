/*
 * Recovers a pending trip registration intent for one account. It first requires that the stored
 * trip still equals the snapshot kept in the intent. It then writes history and queues the change,
 * choosing the logical-deletion path whenever the intent carries a deletion action. Finally it
 * marks the intent concluded. Every step reads the same intent and account given at construction.
 */
package com.drasavo.gestao.data.local

import android.content.Context

internal class RecuperacaoProtegidaEmpresa(
    private val db: AppDatabase,
    private val conta: String,
    private val cadastro: IntencaoCadastro,
    private val context: Context
) : ProjecaoEdicaoViagem {
    override suspend fun validarAlvo(intencao: IntencaoCadastro) {
        // A trip missing from the account gives null, which never equals the snapshot and so fails
        // the check.
        val atual = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == cadastro.viagem.id }
        // check throws IllegalStateException and leaves the intent unconcluded.
        check(atual == cadastro.viagem) { "Viagem foi alterada depois da operacao pendente; intencao preservada." }
    }

    override fun gravarHistorico() {
        // requireNotNull throws if a deletion intent lacks its uid or emExclusao value.
        if (cadastro.acaoExclusao != null) {
            ExclusaoLogicaLocal.projetarHistoricoIntencao(
                context, conta, cadastro.id, cadastro.viagem.id, requireNotNull(cadastro.uidExclusao),
                cadastro.acaoExclusao, requireNotNull(cadastro.emExclusao)
            )
        } else {
            // Without a deletion action, history is written only when a voice history exists.
            cadastro.historicoVoz?.let { CadastroDuravel.projetarEvento(context, conta, cadastro.viagem.id, it) }
        }
    }

    override fun enfileirar() {
        if (cadastro.acaoExclusao != null) {
            ExclusaoLogicaLocal.projetarFilaIntencao(
                context, conta, cadastro.viagem.id, cadastro.acaoExclusao, requireNotNull(cadastro.emExclusao)
            )
        } else {
            SincronizacaoAgendaManager.marcarComoPendenteSincronizacao(
                context, conta, cadastro.viagem.id, cadastro.viagem.situacao
            )
        }
    }

    override suspend fun concluir() {
        // Anything other than exactly one updated row, zero included, fails the check.
        val concluiu = db.viagemDao().concluirCadastro(conta, cadastro.id) == 1
        check(concluiu) { "Intencao de viagem nao foi concluida; sera reavaliada." }
    }
}
