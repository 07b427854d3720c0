package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import java.security.MessageDigest
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object ExclusaoLogicaLocal {

    internal val json = Json { ignoreUnknownKeys = true }

    internal fun prefs(ctx: Context, conta: String): SharedPreferences =
        ctx.getSharedPreferences("vepc_exclusoes_$conta", Context.MODE_PRIVATE)


    // ─── Histórico de exclusões lógicas ─────────────────
    //
    // Cada exclusão anexa uma entrada ao histórico. JSON malformado falha fechado:
    // preserva os bytes e bloqueia mutações — jamais equivale a histórico vazio.
    internal fun lerHistoricoValidado(ctx: Context, conta: String): List<JsonObject> {
        if (conta.isBlank()) throw IllegalArgumentException("Conta local inválida.")
        val bruto = prefs(ctx, conta).getString("historico", "[]") ?: "[]"
        return try {
            // Malformed or non-array JSON throws instead of yielding an empty list, so a later
            // rewrite can never overwrite an unreadable history. A missing key reads as "[]" and
            // counts as an empty history.
            json.parseToJsonElement(bruto).jsonArray.map { it.jsonObject }
        } catch (e: Exception) {
            throw IllegalStateException(
                "Histórico de exclusão corrompido; dados preservados para recuperação.",
                e
            )
        }
    }

    fun ids(ctx: Context, conta: String): Set<String> =
        prefs(ctx, conta).getStringSet("ids", emptySet())?.toSet().orEmpty()

    /**
     * Superfície pública de ESCRITA de exclusão/recuperação lógica de viagens.
     *  - Valida a sessão (uid+conta) e exige uma empresa vinculada à agenda antes de operar
     *    (ausência → falha preservando dados).
     *  - Obtém a identidade oficial do servidor e delega APENAS à superfície validada,
     *    passando a empresa vinculada.
     */
    suspend fun alterar(
        ctx: Context, db: AppDatabase, conta: String, uid: String,
        empresaServidor: String, viagem: ViagemEntity, excluir: Boolean
    ) {
        if (uid.isBlank()) throw IllegalArgumentException("Confira sua sessão antes de continuar.")
        // A conta local é derivada dos 16 primeiros bytes do SHA-256 do uid, em hexadecimal.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(uid.toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }
        // The expected account is "vepc_ensaio_" plus 32 lowercase hex characters, two for each of
        // the first 16 digest bytes. Any other account name for this uid is rejected before
        // anything is read or written.
        if (conta != "vepc_ensaio_$hash") {
            throw IllegalArgumentException("Conta local divergente da sessão.")
        }
        val empresaVinculada = ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)
            .getString("empresa_servidor", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException(
                "Associe explicitamente esta agenda a empresa autenticada antes de excluir ou recuperar viagens."
            )
        // A blank caller company skips this comparison. Only the company stored for the agenda is
        // passed on.
        if (empresaServidor.isNotBlank() && empresaServidor != empresaVinculada) {
            throw IllegalArgumentException("Empresa vinculada divergente da sessao. Dados preservados.")
        }
        val identidade = ServidorMelTur.identidade(uid)
        alterarValidado(ctx, db, conta, uid, empresaVinculada, viagem, excluir, identidade)
    }

    /** Delega APENAS à superfície validada dentro do escopo protegido. NÃO é superfície pública. */
    internal suspend fun alterarValidado(
        ctx: Context, db: AppDatabase, conta: String, uid: String, empresaServidor: String,
        viagem: ViagemEntity, excluir: Boolean,
        identidade: IdentidadeOficial?
    ) {
        SincronizacaoAgendaManager.comEscritaLocalProtegida {
            ExclusaoLogicaLocalExcluirOuRecuperar(conta, uid, viagem, ctx, db, empresaServidor, identidade, excluir).invokeSuspend()
        }
    }

    /**
     * Cancela uma viagem de forma REVERSÍVEL, dentro do escopo de escrita protegida.
     */
    suspend fun cancelarViagem(
        ctx: Context, db: AppDatabase, conta: String, uid: String, viagem: ViagemEntity
    ) {
        SincronizacaoAgendaManager.comEscritaLocalProtegida {
            // A viagem passa a "cancelada" com a intenção pendente; a recuperação projeta histórico e fila.
            val jaCancelada = Ref.BooleanRef()
            db.withTransaction { ExclusaoLogicaLocalGravarCancelamento(db, conta, jaCancelada, Ref.LongRef(), uid, viagem).invokeSuspend() }
            if (!jaCancelada.element) CadastroDuravel.recuperarProtegido(ctx, conta, db)
        }
    }

    /**
     * Restaura uma viagem CANCELADA para o fluxo normal, dentro do escopo de escrita protegida.
     */
    suspend fun restaurarViagemCancelada(
        ctx: Context, db: AppDatabase, conta: String, uid: String, viagem: ViagemEntity
    ) {
        SincronizacaoAgendaManager.comEscritaLocalProtegida {
            val jaRascunho = Ref.BooleanRef()
            db.withTransaction { RestaurarViagemCanceladaBloco(db, conta, jaRascunho, Ref.LongRef(), uid, viagem)() }
            if (!jaRascunho.element) CadastroDuravel.recuperarProtegido(ctx, conta, db)
        }
    }

    /**
     * Conclui uma viagem, dentro do escopo de escrita protegida.
     */
    suspend fun concluirViagem(
        ctx: Context, db: AppDatabase, conta: String, uid: String, viagem: ViagemEntity
    ) {
        SincronizacaoAgendaManager.comEscritaLocalProtegida {
            val local = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == viagem.id }
            require(local != null) { "Viagem não encontrada para conclusão." }
            val em = maxOf(System.currentTimeMillis(), local.atualizadoEm + 1L)
            db.viagemDao().salvarViagensNoEscopo(conta, listOf(local.copy(situacao = "realizada", atualizadoEm = em)))
            projetarHistoricoIntencao(ctx, conta, UUID.randomUUID().toString(), viagem.id, uid, "concluir_viagem", em)
            projetarFilaIntencao(ctx, conta, viagem.id, "concluir_viagem", em)
        }
    }

    /**
     * Reconcilia o estado após uma interrupção, dentro do escopo de escrita protegida.
     */
    suspend fun reconciliarEstadoInterrupcao(
        ctx: Context, db: AppDatabase, conta: String
    ) {
        SincronizacaoAgendaManager.comEscritaLocalProtegida {
            // This only validates. It throws if the history or the queues are unreadable, and it
            // rewrites nothing.
            lerHistoricoValidado(ctx, conta)
            SincronizacaoAgendaManager.validarArmazenamentoFilas(ctx, conta)
        }
    }

    /**
     * Registra a intenção no histórico auditável, de forma idempotente por [intencaoId] ou por
     * (viagem, ação, instante). Falha se o commit não for durável.
     */
    internal fun projetarHistoricoIntencao(
        context: Context,
        conta: String,
        intencaoId: String,
        viagemId: String,
        uid: String,
        acao: String,
        em: Long
    ) {
        val p = prefs(context, conta)
        val hist = lerHistoricoValidado(context, conta).toMutableList()
        // An entry counts as a duplicate when its id matches, or when viagem, acao and em all
        // match. A duplicate is not appended, but the list is still rewritten with a new revision.
        val jaRegistrada = hist.any { e ->
            (e["id"] as? JsonPrimitive)?.content == intencaoId ||
                ((e["viagem"] as? JsonPrimitive)?.content == viagemId &&
                    (e["acao"] as? JsonPrimitive)?.content == acao &&
                    (e["em"] as? JsonPrimitive)?.longOrNull == em)
        }
        if (!jaRegistrada) {
            hist.add(
                buildJsonObject {
                    put("id", intencaoId)
                    put("viagem", viagemId)
                    put("uid", uid)
                    put("acao", acao)
                    put("em", em)
                }
            )
        }
        val payload = json.encodeToString(ListSerializer(JsonObject.serializer()), hist)
        val revisao = java.util.UUID.randomUUID().toString()
        // commit() writes synchronously and returns false on failure, which is turned into an
        // exception so a lost audit entry is never silent.
        if (!p.edit()
                .putString("historico", payload)
                .putString("durabilidade_revisao", revisao)
                .commit()
        ) throw IllegalStateException(
            "Não foi possível registrar o histórico de auditoria de forma durável."
        )
    }

    /**
     * Projeta (idempotente, por [viagemId]) a adição/atualização na fila de sincronização
     * [SincronizacaoAgendaManager], preservando a versão de servidor já conhecida.
     */
    internal fun projetarFilaIntencao(
        ctx: Context,
        conta: String,
        viagemId: String,
        acao: String,
        enfileiradoEm: Long
    ) {
        SincronizacaoAgendaManager.validarArmazenamentoFilas(ctx, conta)
        val p = ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)
        // Preserva a versão de servidor já conhecida; nunca a reinventa.
        val servidorVersoes = SincronizacaoAgendaManager.obterMapaVersoesServidor(ctx, conta)
        val sincronizados = p.getStringSet("ids_sincronizados", emptySet())
            ?.toMutableSet().orEmpty().toMutableSet()
        // remove() returns true only if the trip was marked synced. Removing it marks the trip as
        // having unsynced local changes.
        val eraSincronizado = sincronizados.remove(viagemId)
        val baseServidor = servidorVersoes[viagemId]
        val fila = SincronizacaoAgendaManager.obterFilaOffline(ctx, conta).toMutableList()
        val confirmacoes = SincronizacaoAgendaManager
            .obterFilaConfirmacaoPersistente(p, conta).toMutableList()

        // cancelar/concluir descartam as confirmações pendentes desta viagem que não estão em conflito de frota
        if (acao in setOf("cancelar_viagem", "concluir_viagem")) {
            // Only cancel and conclude drop pending confirmations for this trip. Confirmations
            // with emConflitoFrota set are kept.
            val itensConfirmacaoRemovidos = confirmacoes.filter { item ->
                item.viagemId == viagemId && !item.emConflitoFrota
            }
            confirmacoes.removeAll(itensConfirmacaoRemovidos)
        }

        val indice = fila.indexOfFirst { it.viagemId == viagemId }
        if (indice >= 0) {
            val atual = fila[indice]
            // An item already in conflict is left unchanged, including its timestamp.
            if (!atual.emConflito) {
                fila[indice] = atual.copy(
                    operacao = if (baseServidor != null || eraSincronizado) {
                        OperacaoFilaOffline.ATUALIZAR
                    } else atual.operacao,
                    enfileiradoEm = maxOf(atual.enfileiradoEm, enfileiradoEm)
                )
            }
        } else {
            fila.add(
                ItemFilaSincronizacao(
                    viagemId = viagemId,
                    contaLocal = conta,
                    operacao = OperacaoFilaOffline.ATUALIZAR,
                    versaoBase = baseServidor ?: 1,
                    enfileiradoEm = maxOf(1L, enfileiradoEm)
                )
            )
        }
        // Revalida e serializa AMBOS os payloads antes de substituí-los juntos.
        val filaJson = json.encodeToString(
            ListSerializer(ItemFilaSincronizacao.serializer()),
            fila,
        )
        val confirmacoesJson = json.encodeToString(
            ListSerializer(ItemFilaConfirmacaoPersistente.serializer()),
            confirmacoes,
        )
        // Both payloads are decoded back before the commit, so an invalid encoding throws while
        // the stored queues are still untouched.
        SincronizacaoAgendaManager.decodificarFilaParaEscrita(filaJson, conta)
        SincronizacaoAgendaManager.decodificarConfirmacoesParaEscrita(confirmacoesJson, conta)
        val filaRevisao = java.util.UUID.randomUUID().toString()
        // Um único commit: a fila e as confirmações nunca são substituídas em decisões independentes.
        if (!p.edit()
                .putString("fila_offline_json", filaJson)
                .putString("fila_confirmacao_json", confirmacoesJson)
                .putStringSet("ids_sincronizados", sincronizados)
                .putString("durabilidade_revisao", filaRevisao)
                .commit()
        ) throw IllegalStateException(
            "Não foi possível persistir a mutação na fila de sincronização."
        )
    }
}
