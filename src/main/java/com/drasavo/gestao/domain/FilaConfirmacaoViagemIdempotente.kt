/*
 * Keeps trip records awaiting server confirmation in an in-memory map keyed by idempotency key,
 * and mirrors that map to JSON storage. The constructor loads any stored JSON first. Every enqueue
 * or removal then rewrites the whole list through the writer callback, the file, or both when both
 * are given. Reading uses the reader callback when one exists and falls back to the file only
 * otherwise. Loading, saving and every public method are synchronized on the instance, so the map
 * is only touched under that lock.
 */
package com.drasavo.gestao.domain

import android.content.SharedPreferences
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fila de cadastros de viagem com idempotência por chave única.
 *
 * A fila é persistida em JSON, via leitor/gravador informados ou, na falta do leitor, em arquivo.
 */
class FilaConfirmacaoViagemIdempotente(
    private val arquivoPersistencia: File? = null,
    private val leitorPersistencia: (() -> String?)? = null,
    private val gravadorPersistencia: ((String) -> Unit)? = null
) {

    /**
     * mutableMapOf gives a LinkedHashMap, so the saved JSON array follows first-insertion order,
     * and replacing the value for an existing key keeps its position.
     */
    private val filaPorChave = mutableMapOf<String, ItemFilaConfirmacaoViagem>()

    init {
        // Runs before any public call, so callers always see whatever could be restored.
        carregarDoArmazenamentoPersistente()
    }

    @Synchronized
    private fun carregarDoArmazenamentoPersistente() {
        // When a reader is given, the file is never consulted, even if the reader returns null. A
        // read exception becomes null, and the early return leaves the queue empty.
        val conteudo = when {
            leitorPersistencia != null -> runCatching { leitorPersistencia?.invoke() }.getOrNull()
            arquivoPersistencia != null && arquivoPersistencia.exists() ->
                runCatching { arquivoPersistencia?.readText(Charsets.UTF_8) }.getOrNull()
            else -> null
        } ?: return

        // The whole parse sits in one runCatching. A malformed entry, such as one missing "id" or
        // holding a bad date, stops the loop; entries loaded before it stay and the rest are
        // dropped.
        runCatching {
            val arr = JSONArray(conteudo)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val chave = obj.optString("idempotencyKey", "").trim()
                val empresaId = obj.optString("empresaId", "").trim()
                val vObj = obj.optJSONObject("viagem") ?: continue
                // Entries with a blank key or company, or without a "viagem" object, are skipped
                // silently.
                if (chave.isEmpty() || empresaId.isEmpty()) continue

                // Absent optional strings come back as "" and are turned into null. Other missing
                // fields take the defaults shown, for example situacao becomes "rascunho" and
                // versao becomes 1.
                val viagem = ViagemOperacional(
                    id = vObj.getString("id"),
                    empresaId = vObj.getString("empresaId"),
                    veiculoId = vObj.optString("veiculoId", "").takeIf { it.isNotEmpty() },
                    placaVeiculo = vObj.optString("placaVeiculo", "").takeIf { it.isNotEmpty() },
                    tipoVeiculo = vObj.optString("tipoVeiculo", "onibus"),
                    clienteNome = vObj.optString("clienteNome", ""),
                    origem = vObj.optString("origem", ""),
                    destino = vObj.optString("destino", ""),
                    dataSaida = LocalDate.parse(vObj.getString("dataSaida")),
                    horaSaida = vObj.optString("horaSaida", "").takeIf { it.isNotEmpty() }?.let(LocalTime::parse),
                    dataRetorno = vObj.optString("dataRetorno", "").takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    horaRetorno = vObj.optString("horaRetorno", "").takeIf { it.isNotEmpty() }?.let(LocalTime::parse),
                    dataFimServico = vObj.optString("dataFimServico", "").takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    horaFimServico = vObj.optString("horaFimServico", "").takeIf { it.isNotEmpty() }?.let(LocalTime::parse),
                    tipoOperacao = vObj.optString("tipoOperacao", "propria"),
                    situacao = vObj.optString("situacao", "rascunho"),
                    valorCentavos = if (vObj.has("valorCentavos") && !vObj.isNull("valorCentavos")) vObj.getLong("valorCentavos") else null,
                    versao = vObj.optInt("versao", 1),
                    sincronizado = vObj.optBoolean("sincronizado", false)
                )

                // A later entry with the same key overwrites an earlier one. A missing
                // enfileiradoEmMs takes the load time.
                filaPorChave[chave] = ItemFilaConfirmacaoViagem(
                    idempotencyKey = chave,
                    empresaId = empresaId,
                    viagem = viagem,
                    tentativas = obj.optInt("tentativas", 1),
                    ultimoErro = obj.optString("ultimoErro", "").takeIf { it.isNotEmpty() },
                    enfileiradoEmMs = obj.optLong("enfileiradoEmMs", System.currentTimeMillis())
                )
            }
        }
    }

    @Synchronized
    private fun salvarNoArmazenamentoPersistente() {
        // With neither sink configured, the queue exists only in memory.
        if (gravadorPersistencia == null && arquivoPersistencia == null) return

        val arr = JSONArray()
        for (item in filaPorChave.values) {
            // Null fields are omitted rather than written as null, matching the loader's
            // empty-to-null handling. Dates and times use toString, whose ISO form LocalDate.parse
            // and LocalTime.parse read back.
            val vObj = JSONObject().apply {
                put("id", item.viagem.id)
                put("empresaId", item.viagem.empresaId)
                item.viagem.veiculoId?.let { put("veiculoId", it) }
                item.viagem.placaVeiculo?.let { put("placaVeiculo", it) }
                put("tipoVeiculo", item.viagem.tipoVeiculo)
                put("clienteNome", item.viagem.clienteNome)
                put("origem", item.viagem.origem)
                put("destino", item.viagem.destino)
                put("dataSaida", item.viagem.dataSaida.toString())
                item.viagem.horaSaida?.let { put("horaSaida", it.toString()) }
                item.viagem.dataRetorno?.let { put("dataRetorno", it.toString()) }
                item.viagem.horaRetorno?.let { put("horaRetorno", it.toString()) }
                item.viagem.dataFimServico?.let { put("dataFimServico", it.toString()) }
                item.viagem.horaFimServico?.let { put("horaFimServico", it.toString()) }
                put("tipoOperacao", item.viagem.tipoOperacao)
                put("situacao", item.viagem.situacao)
                item.viagem.valorCentavos?.let { put("valorCentavos", it) }
                put("versao", item.viagem.versao)
                put("sincronizado", item.viagem.sincronizado)
            }

            arr.put(
                JSONObject().apply {
                    put("idempotencyKey", item.idempotencyKey)
                    put("empresaId", item.empresaId)
                    put("tentativas", item.tentativas)
                    item.ultimoErro?.let { put("ultimoErro", it) }
                    put("enfileiradoEmMs", item.enfileiradoEmMs)
                    put("viagem", vObj)
                }
            )
        }

        val conteudo = arr.toString()
        // Failures are swallowed. Because both sinks share one runCatching, an exception from the
        // writer also skips the file write.
        runCatching {
            gravadorPersistencia?.invoke(conteudo)
            if (arquivoPersistencia != null) {
                arquivoPersistencia.parentFile?.mkdirs()
                arquivoPersistencia.writeText(conteudo, Charsets.UTF_8)
            }
        }
    }

    @Synchronized
    fun enfileirarSemDuplicar(item: ItemFilaConfirmacaoViagem) {
        // Example: enqueuing the same key twice turns tentativas 1 into 2. enfileiradoEmMs keeps
        // the first value, and the new item's own tentativas is ignored.
        val existente = filaPorChave[item.idempotencyKey]

        if (existente == null) {
            filaPorChave[item.idempotencyKey] = item
        } else {
            // mantém chave, empresa e horário de enfileiramento; atualiza viagem, contador e erro mais recente
            filaPorChave[item.idempotencyKey] = existente.copy(
                tentativas = existente.tentativas + 1,
                viagem = item.viagem,
                ultimoErro = item.ultimoErro,
            )
        }
        // Each change rewrites the full array, so persisted state matches the map after every
        // call.
        salvarNoArmazenamentoPersistente()
    }

    /**
     * Remove o item da fila pela chave de idempotência e persiste a fila.
     */
    @Synchronized
    fun removerAposConfirmacaoServidor(idempotencyKey: String) {
        // An unknown key changes nothing but still triggers a save.
        filaPorChave.remove(idempotencyKey)
        salvarNoArmazenamentoPersistente()
    }

    /**
     * Returns a new list filtered on the item's empresaId, not on viagem.empresaId, so later queue
     * changes don't alter it.
     */
    @Synchronized
    fun listarPendentesPorEmpresa(empresaId: String): List<ItemFilaConfirmacaoViagem> =
        filaPorChave.values.filter { it.empresaId == empresaId }

    companion object {
        fun criarComSharedPreferences(
            prefs: SharedPreferences,
            chavePrefs: String = "fila_confirmacao_viagem_idempotente_json"
        ): FilaConfirmacaoViagemIdempotente {
            // commit() writes synchronously, and its boolean result is ignored.
            return FilaConfirmacaoViagemIdempotente(
                arquivoPersistencia = null,
                leitorPersistencia = { prefs.getString(chavePrefs, null) },
                gravadorPersistencia = { json -> prefs.edit().putString(chavePrefs, json).commit() }
            )
        }
    }
}
