/*
 * Keeps each account's agenda sync state in its own SharedPreferences file: the offline queue, the
 * confirmation queue, the server version map and the set of synced trip ids. Readers decode the
 * JSON and check every item against the account, so a bad store throws instead of returning
 * partial data. Writers encode the new queue and decode it again through the same checks. Only
 * then do they commit synchronously, together with a fresh random durabilidade_revisao.
 * obterStatusViagem reads the same keys to label a trip.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.dto.RequisicaoMutacaoViagemDto
import com.drasavo.gestao.data.model.ViagemEntity
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Estado de sincronizacao da agenda por conta (`vepc_sinc_agenda_<conta>`): empresa do servidor,
 * ids sincronizados, fila offline, fila de confirmacao e versoes conhecidas do servidor.
 * Filas ilegiveis ou de outra conta falham fechado.
 */
object SincronizacaoAgendaManager {
    /**
     * ignoreUnknownKeys lets stored items with extra fields still decode; encodeDefaults writes
     * every field, defaults included.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val escritaLocal = Mutex()

    private fun prefs(ctx: Context, conta: String): SharedPreferences =
        ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)

    /** Serializa as escritas locais de historico e filas deste processo. */
    suspend fun <T> comEscritaLocalProtegida(bloco: suspend () -> T): T = escritaLocal.withLock { bloco() }

    /**
     * Failing checks throw IllegalArgumentException. Example: two items with viagemId "a" fail the
     * second check even when both belong to the account.
     */
    fun decodificarFilaParaEscrita(filaJson: String, conta: String): List<ItemFilaSincronizacao> =
        json.decodeFromString(ListSerializer(ItemFilaSincronizacao.serializer()), filaJson).also { fila ->
            require(fila.all { it.contaLocal == conta && it.viagemId.isNotBlank() }) { "Fila offline de outra conta." }
            require(fila.map { it.viagemId }.distinct().size == fila.size) { "Fila offline com viagem repetida." }
        }

    /**
     * Unlike the offline queue, repeated trip ids are not rejected here.
     */
    fun decodificarConfirmacoesParaEscrita(confirmacoesJson: String, conta: String): List<ItemFilaConfirmacaoPersistente> =
        json.decodeFromString(ListSerializer(ItemFilaConfirmacaoPersistente.serializer()), confirmacoesJson).also { fila ->
            require(fila.all { it.contaLocal == conta && it.viagemId.isNotBlank() && it.idempotencyKey.isNotBlank() }) {
                "Fila de confirmacao de outra conta."
            }
        }

    /**
     * A missing key reads as "[]", which gives an empty list.
     */
    fun obterFilaOffline(ctx: Context, conta: String): List<ItemFilaSincronizacao> =
        decodificarFilaParaEscrita(prefs(ctx, conta).getString("fila_offline_json", null) ?: "[]", conta)

    fun obterFilaConfirmacaoPersistente(prefs: SharedPreferences, conta: String): List<ItemFilaConfirmacaoPersistente> =
        decodificarConfirmacoesParaEscrita(prefs.getString("fila_confirmacao_json", null) ?: "[]", conta)

    fun obterFilaConfirmacaoPersistente(ctx: Context, conta: String): List<ItemFilaConfirmacaoPersistente> =
        obterFilaConfirmacaoPersistente(prefs(ctx, conta), conta)

    /**
     * The map goes from trip id to server version. Malformed JSON throws SerializationException, a
     * subclass of IllegalArgumentException.
     */
    fun obterMapaVersoesServidor(ctx: Context, conta: String): Map<String, Int> =
        json.decodeFromString(
            MapSerializer(String.serializer(), Int.serializer()),
            prefs(ctx, conta).getString("versoes_servidor_json", null) ?: "{}",
        )

    /** Lanca se alguma das filas ou o mapa de versoes nao puder ser lido. */
    fun validarArmazenamentoFilas(ctx: Context, conta: String) {
        obterFilaOffline(ctx, conta)
        obterFilaConfirmacaoPersistente(ctx, conta)
        obterMapaVersoesServidor(ctx, conta)
    }

    /**
     * Poe a viagem na fila offline: ATUALIZAR quando o servidor ja a conhece, senao CRIAR. Um
     * rascunho que o servidor nao conhece fica so no aparelho.
     */
    fun marcarComoPendenteSincronizacao(ctx: Context, conta: String, viagemId: String, situacao: String) {
        val p = prefs(ctx, conta)
        val versoes = obterMapaVersoesServidor(ctx, conta)
        val sincronizados = p.getStringSet("ids_sincronizados", emptySet()).orEmpty().toMutableSet()
        // Removing the id means a changed trip stops counting as synced until a later sync adds it
        // back.
        val eraSincronizado = sincronizados.remove(viagemId)
        val base = versoes[viagemId]
        // Example: a "rascunho" with no known version that was never synced returns here, and
        // nothing is written.
        if (situacao == "rascunho" && base == null && !eraSincronizado) return
        val fila = obterFilaOffline(ctx, conta).toMutableList()
        val indice = fila.indexOfFirst { it.viagemId == viagemId }
        // Example: versoes {"a": 3} gives ATUALIZAR with versaoBase 3. An unknown, never-synced,
        // non-draft trip gives CRIAR with versaoBase 1.
        val operacao = if (base != null || eraSincronizado) OperacaoFilaOffline.ATUALIZAR else OperacaoFilaOffline.CRIAR
        // An item already queued keeps its versaoBase, and an item in conflict is left exactly as
        // it is.
        if (indice >= 0) {
            if (!fila[indice].emConflito) fila[indice] = fila[indice].copy(operacao = operacao, enfileiradoEm = System.currentTimeMillis())
        } else {
            fila.add(ItemFilaSincronizacao(viagemId = viagemId, contaLocal = conta, operacao = operacao, versaoBase = base ?: 1))
        }
        val filaJson = json.encodeToString(ListSerializer(ItemFilaSincronizacao.serializer()), fila)
        // Decoding the encoded list again applies the account and duplicate checks before anything
        // is written.
        decodificarFilaParaEscrita(filaJson, conta)
        // commit is synchronous and returns false on failure, which check turns into
        // IllegalStateException. The queue and the synced set are written in the same commit.
        check(
            p.edit()
                .putString("fila_offline_json", filaJson)
                .putStringSet("ids_sincronizados", sincronizados)
                .putString("durabilidade_revisao", UUID.randomUUID().toString())
                .commit()
        ) { "Não foi possível persistir a mutação na fila de sincronização." }
    }

    fun converterParaRequisicaoMutacao(viagem: ViagemEntity) = RequisicaoMutacaoViagemDto(
        id = viagem.id,
        clienteNome = viagem.clienteNome,
        origem = viagem.origem,
        destino = viagem.destino,
        dataSaida = viagem.dataSaida,
        horaSaida = viagem.horaSaida,
        dataRetorno = viagem.dataRetorno,
        horaRetorno = viagem.horaRetorno,
        veiculo = viagem.veiculo,
        tipoOperacao = viagem.tipoOperacao,
        valorCentavos = viagem.valorCentavos,
        situacao = viagem.situacao,
        dataFimServico = viagem.dataFimServico,
        horaFimServico = viagem.horaFimServico,
    )

    internal fun obterStatusViagem(ctx: Context, conta: String, viagem: ViagemEntity): StatusSincronizacaoViagem {
        // The catch also covers malformed JSON, since SerializationException extends
        // IllegalArgumentException.
        val (fila, confirmacoes) = try {
            obterFilaOffline(ctx, conta) to obterFilaConfirmacaoPersistente(ctx, conta)
        } catch (e: IllegalArgumentException) {
            return StatusSincronizacaoViagem.FILA_INDISPONIVEL
        }
        val item = fila.firstOrNull { it.viagemId == viagem.id }
        // Precedence runs: conflict in either queue, then the offline queue, then the confirmation
        // queue, then the synced set, else a local draft.
        return when {
            item?.emConflito == true || confirmacoes.any { it.viagemId == viagem.id && it.emConflitoFrota } ->
                StatusSincronizacaoViagem.CONFLITO_SINCRONIZACAO
            item != null -> StatusSincronizacaoViagem.PENDENTE_SINCRONIZACAO
            confirmacoes.any { it.viagemId == viagem.id } -> StatusSincronizacaoViagem.PENDENTE_CONFIRMACAO
            viagem.id in prefs(ctx, conta).getStringSet("ids_sincronizados", emptySet()).orEmpty() ->
                StatusSincronizacaoViagem.SINCRONIZADA_SERVIDOR
            else -> StatusSincronizacaoViagem.RASCUNHO_LOCAL
        }
    }
}
