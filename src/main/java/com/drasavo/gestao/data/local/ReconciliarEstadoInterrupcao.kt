/*
 * Reconciles one account's offline sync state after an interruption. It walks the account's trips,
 * drops non-conflict confirmations for blocked or cancelled trips, and re-queues completed,
 * cancelled or eligible draft trips as ATUALIZAR items. A trip-to-action map built from the
 * blocking history decides whether an already-synced trip may be re-queued anyway. The queue,
 * confirmations and synced ids share one SharedPreferences file. All three are written together in
 * a single commit, and only when something changed.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive

class ReconciliarEstadoInterrupcao(
    private val conta: String,
    private val ctx: Context,
    private val db: AppDatabase
) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        // A blank account fails with IllegalArgumentException before any store is read or written.
        require(conta.isNotBlank()) { "Conta local inválida para reconciliação." }
        // These two calls run before the trip list is read, so the loop sees the database and
        // queue storage as they are after them.
        CadastroDuravel.recuperarProtegido(ctx, conta, db)
        SincronizacaoAgendaManager.validarArmazenamentoFilas(ctx, conta)
        val historicoBloqueante = ExclusaoLogicaLocal.lerHistoricoValidado(ctx, conta)
        val idsBloqueados = ExclusaoLogicaLocal.ids(ctx, conta)
        val viagens = db.viagemDao().listarViagensPorEmpresa(conta)
        val prefs = ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)
        // The set is copied into a new mutable set, because the set returned by getStringSet must
        // not be modified in place.
        val ids = prefs.getStringSet("ids_sincronizados", emptySet()).orEmpty().toMutableSet()
        val versoes = SincronizacaoAgendaManager.obterMapaVersoesServidor(ctx, conta)
        val fila = SincronizacaoAgendaManager.obterFilaOffline(ctx, conta).toMutableList()
        val confirmacoes = SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(prefs, conta).toMutableList()
        var mudou = false
        // Builds a trip id to action map. Records missing either field are skipped, and for a
        // repeated trip id toMap keeps the last record's action.
        val operacoesBloqueadas = historicoBloqueante.mapNotNull { registro ->
            val id = (registro["viagem"] as? JsonPrimitive)?.content.orEmpty()
            val operacao = (registro["acao"] as? JsonPrimitive)?.content.orEmpty()
            if (id.isBlank() || operacao.isBlank()) null else id to operacao
        }.toMap()

        // Confirmations marked emConflitoFrota are kept even for blocked or cancelled trips. Any
        // other confirmations for those trips are removed.
        viagens.forEach { viagem ->
            when {
                (viagem.id in idsBloqueados || viagem.situacao == "cancelada") &&
                    confirmacoes.any { it.viagemId == viagem.id && !it.emConflitoFrota } -> {
                    confirmacoes.removeAll { it.viagemId == viagem.id && !it.emConflitoFrota }
                    mudou = true
                }
            }
            when (viagem.situacao) {
                "realizada", "concluida" -> {
                    // A trip already in the synced ids is skipped unless its history action is
                    // exactly "concluir_viagem". For example, a synced trip whose recorded action
                    // is "cancelar_viagem" stays untouched.
                    val concluidaAutorizada = operacoesBloqueadas[viagem.id] == "concluir_viagem"
                    if (viagem.id in ids && !concluidaAutorizada) return@forEach
                    // Each trip gets at most one queue item from this loop. If it is already
                    // queued, neither the queue nor the synced ids change.
                    if (fila.none { it.viagemId == viagem.id }) {
                        // The version comes from the server map, defaulting to 1. The timestamp is
                        // clamped to at least 1, so an atualizadoEm of 0 or less is queued as 1.
                        fila += ItemFilaSincronizacao(
                            viagem.id,
                            conta,
                            OperacaoFilaOffline.ATUALIZAR,
                            versoes[viagem.id] ?: 1,
                            maxOf(1L, viagem.atualizadoEm)
                        )
                        // Removing the id marks the trip as unsynced again, matching its new queue
                        // item.
                        ids.remove(viagem.id)
                        mudou = true
                    }
                }
                "cancelada" -> {
                    val canceladaAutorizada = operacoesBloqueadas[viagem.id] == "cancelar_viagem"
                    if (viagem.id in ids && !canceladaAutorizada) return@forEach
                    if (fila.none { it.viagemId == viagem.id }) {
                        fila += ItemFilaSincronizacao(
                            viagem.id,
                            conta,
                            OperacaoFilaOffline.ATUALIZAR,
                            versoes[viagem.id] ?: 1,
                            maxOf(1L, viagem.atualizadoEm)
                        )
                        ids.remove(viagem.id)
                        mudou = true
                    }
                }
                "rascunho" -> {
                    // Example: a draft with server version 3 that is not in the synced ids is
                    // queued with version 3. A draft with no server version and no restore record
                    // is skipped.
                    val restauracaoSegura = operacoesBloqueadas[viagem.id] == "restaurar_viagem_cancelada"
                    val temVersaoServidor = versoes[viagem.id] != null
                    // Without an explicit restore, only re-queue drafts the server knows and that are not yet synced
                    if (!restauracaoSegura && (!temVersaoServidor || viagem.id in ids)) return@forEach
                    if (fila.none { it.viagemId == viagem.id }) {
                        fila += ItemFilaSincronizacao(
                            viagem.id,
                            conta,
                            OperacaoFilaOffline.ATUALIZAR,
                            versoes[viagem.id] ?: 1,
                            maxOf(1L, viagem.atualizadoEm)
                        )
                        ids.remove(viagem.id)
                        mudou = true
                    }
                }
            }
        }
        // When nothing changed, nothing is written and the preferences stay exactly as read.
        if (!mudou) return@withContext
        val filaJson = ExclusaoLogicaLocal.json.encodeToString(fila)
        val confirmacoesJson = ExclusaoLogicaLocal.json.encodeToString(confirmacoes)
        // Both encoded strings pass through these calls before the commit, so an exception from
        // either prevents the write.
        SincronizacaoAgendaManager.decodificarFilaParaEscrita(filaJson, conta)
        SincronizacaoAgendaManager.decodificarConfirmacoesParaEscrita(confirmacoesJson, conta)
        // commit is synchronous and returns whether it succeeded. It stores the queue,
        // confirmations, synced ids and a fresh random durabilidade_revisao in one edit.
        val gravou = prefs.edit()
            .putString("fila_offline_json", filaJson)
            .putString("fila_confirmacao_json", confirmacoesJson)
            .putStringSet("ids_sincronizados", ids)
            .putString("durabilidade_revisao", UUID.randomUUID().toString())
            .commit()
        // A failed commit raises IllegalStateException.
        check(gravou) { "Falha ao reconciliar fila de sincronização após interrupção." }
    }
}
