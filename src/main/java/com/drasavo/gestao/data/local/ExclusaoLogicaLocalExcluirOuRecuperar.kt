/*
 * Excludes one trip locally or recovers it for one account, on the IO dispatcher. It first checks
 * the account, the trip's owner, the verified identity's permission and whether any sync queue
 * still holds the trip. It then updates the excluded-ID set and the set of exclusions awaiting
 * sync, appends an entry to the validated history, and writes everything in one synchronous
 * commit.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.domain.PermissaoExclusaoLocal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * When excluir is true the trip is marked as excluded; when false, its exclusion is undone.
 */
internal class ExclusaoLogicaLocalExcluirOuRecuperar(
    val conta: String,
    val uid: String,
    val viagem: ViagemEntity,
    val ctx: Context,
    val db: AppDatabase,
    val empresaServidor: String,
    val identidade: IdentidadeOficial?,
    val excluir: Boolean
) {
    suspend fun invokeSuspend() {
        withContext(Dispatchers.IO) {

            // A trip whose company id differs from the current account is rejected before any
            // storage is read.
            require(conta.isNotBlank() && uid.isNotBlank() && viagem.id.isNotBlank() && viagem.empresaId == conta) { "Viagem fora da conta atual." }
            CadastroDuravel.recuperarProtegido(ctx, conta, db)
            SincronizacaoAgendaManager.validarArmazenamentoFilas(ctx, conta)
            val historico = ExclusaoLogicaLocal.lerHistoricoValidado(ctx, conta).toMutableList()
            // The trip is looked up again in the local database instead of trusting the passed
            // entity, so a trip missing locally fails the next check.
            val local = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == viagem.id }
            require(local != null && local.empresaId == conta) { "Viagem não encontrada na conta local." }
            val filaOffline = SincronizacaoAgendaManager.obterFilaOffline(ctx, conta)
            val filaConfirmacao = SincronizacaoAgendaManager.obterFilaConfirmacaoPersistente(ctx, conta)
            // A trip counts as pending if either the offline queue or the persistent confirmation
            // queue has an entry for it.
            val pendenciaFila = filaOffline.any { it.viagemId == viagem.id } ||
                filaConfirmacao.any { it.viagemId == viagem.id }
            val identidadeVerificada = requireNotNull(identidade) { "Confira sua sessao antes de continuar." }
            PermissaoExclusaoLocal.validar(
                perfil = identidadeVerificada.usuario.perfil,
                empresaEsperada = empresaServidor,
                empresaAutenticada = identidadeVerificada.empresa.id,
                contaLocal = conta,
                empresaViagem = viagem.empresaId,
                temPendencia = pendenciaFila,
                excluir = excluir
            )
            // Excluding a pending trip is refused even after the permission check, while
            // recovering one is still allowed.
            require(!(excluir && pendenciaFila)) {
                "Esta viagem possui sincronização pendente na fila local; conclua a sincronização ou utilize o cancelamento formal."
            }
            val preferencias = ExclusaoLogicaLocal.prefs(ctx, conta)
            val ids = ExclusaoLogicaLocal.ids(ctx, conta).toMutableSet()
            val jaExcluida = ids.contains(viagem.id)
            // Nada a gravar quando a viagem já está no estado pedido
            if (excluir && jaExcluida || !excluir && !jaExcluida) return@withContext
            // Excluding adds the id to this set as well. Recovering removes it, so an exclusion
            // that was never synced is no longer awaiting sync.
            val pendentes = preferencias.getStringSet("pendentes_exclusao_sync", emptySet()).orEmpty().toMutableSet()
            if (excluir) {
                ids += viagem.id
                pendentes += viagem.id
            } else {
                ids -= viagem.id
                pendentes -= viagem.id
            }
            historico += buildJsonObject {
                put("viagem", viagem.id)
                put("uid", uid)
                put("empresa", empresaServidor)
                put("acao", if (excluir) "excluir_local" else "recuperar_local")
                put("em", System.currentTimeMillis())
                put("tinha_pendencia", pendenciaFila)
            }
            // All four keys go into one edit. commit() reports whether the write reached storage,
            // and the random revision value changes on every write.
            val gravouDurable = preferencias.edit()
                .putStringSet("ids", ids)
                .putStringSet("pendentes_exclusao_sync", pendentes)
                .putString("historico", ExclusaoLogicaLocal.json.encodeToString(ListSerializer(JsonObject.serializer()), historico))
                .putString("durabilidade_revisao", UUID.randomUUID().toString())
                .commit()
            // A failed commit throws IllegalStateException, and the in-memory sets and history are
            // discarded.
            check(gravouDurable) { "Não foi possível registrar a alteração de exclusão de forma durável. Tente novamente." }

        }
    }
}
