/*
 * Runs one full sync of an account's agenda with the server company. sincronizarComServidor first
 * checks the company link and repairs interrupted state. It then sends the offline queue and then
 * the confirmation queue, reads the company's trips again and merges them by version. Finally it
 * writes both remaining queues, the version map and the synced set in one commit. A single mutable
 * version map passes through both send steps and the merge, and each adds the versions it learns.
 * Trips still queued count as pending and are kept out of the synced set.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import com.drasavo.gestao.data.dto.ViagemDto
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.ErroConflitoSincronizacao
import com.drasavo.gestao.data.remote.ErroServidor
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.domain.SinalizacaoAgendaFrota
import com.drasavo.gestao.domain.ViagemOperacional
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Encodes every field, defaults included, so stored queue items keep their retry counters and
 * conflict flags.
 */
private val jsonFilas = Json { encodeDefaults = true }

/**
 * Sincroniza a agenda local com a empresa do servidor: envia a fila offline e as confirmações
 * pendentes, lê todas as viagens da empresa e as mescla por versão sem perder o que ainda está
 * pendente neste aparelho. Exige a agenda vinculada à empresa da sessão (VinculoAgendaLocal).
 */
suspend fun SincronizacaoAgendaManager.sincronizarComServidor(
    ctx: Context, uid: String, conta: String, db: AppDatabase
): ResultadoSincronizacaoServidor = withContext(Dispatchers.IO) {
    val identidade = ServidorMelTur.identidade(uid)
    val empresa = identidade.empresa.id
    val prefs = ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)
    // A missing or different stored company returns failure before any queue, database row or
    // version is touched.
    if (prefs.getString("empresa_servidor", null) != empresa) {
        return@withContext ResultadoSincronizacaoServidor(
            false, "Vincule esta agenda à empresa antes de sincronizar com o servidor.", identidade = identidade
        )
    }
    // Refaz a fila offline de uma sincronização ou gravação interrompida antes de ler o que enviar.
    ReconciliarEstadoInterrupcao(conta, ctx, db)()
    val dao = db.viagemDao()
    // This snapshot is read once and used by both send steps. Confirmed trips are later saved from
    // it with only situacao changed.
    val locais = dao.listarViagensPorEmpresa(conta)
    val preparada = RecuperacaoFilaSincronizacao.preparar(
        conta, empresa, locais, obterFilaOffline(ctx, conta), lerViagensDaEmpresa(uid, empresa),
        obterMapaVersoesServidor(ctx, conta)
    )
    // Both send steps write new versions into this map, and the merge then reads them.
    val versoes = preparada.versoes.toMutableMap()
    val envio = enviarFilaOffline(uid, locais, preparada.fila, versoes)
    val confirmacao = enviarFilaConfirmacao(uid, locais, obterFilaConfirmacaoPersistente(prefs, conta), versoes)
    // Trips whose confirmation the server accepted are stored locally as "confirmada".
    confirmacao.confirmadasSucesso.forEach { id ->
        locais.firstOrNull { it.id == id }?.let { dao.salvarViagensNoEscopo(conta, listOf(it.copy(situacao = "confirmada"))) }
    }
    // These are the ids still in either queue after sending. The merge treats their local copies
    // as unsynced, and they are removed from the synced set.
    val pendentes = (envio.filaRestante.map { it.viagemId } + confirmacao.filaRestante.map { it.viagemId }).toSet()
    // The database and the server pages are read again, so the merge sees the confirmations just
    // saved and what the sends changed on the server.
    val reconciliacao = reconciliarComServidor(conta, empresa, dao.listarViagensPorEmpresa(conta), lerViagensDaEmpresa(uid, empresa), versoes, pendentes)
    if (reconciliacao.paraSalvarNoBanco.isNotEmpty()) dao.salvarViagensNoEscopo(conta, reconciliacao.paraSalvarNoBanco)
    // Example: stored {a, b}, merged {c}, sent {d} and pending {b, d} give {a, c}.
    val sincronizadas = (prefs.getStringSet("ids_sincronizados", emptySet()).orEmpty() + reconciliacao.idsSincronizados +
        envio.enviadasSucesso + confirmacao.confirmadasSucesso) - pendentes
    val filaJson = jsonFilas.encodeToString(ListSerializer(ItemFilaSincronizacao.serializer()), envio.filaRestante)
    val confirmacoesJson = jsonFilas.encodeToString(ListSerializer(ItemFilaConfirmacaoPersistente.serializer()), confirmacao.filaRestante)
    // Decoding both encoded queues again applies the account checks, so a bad queue throws before
    // the commit.
    decodificarFilaParaEscrita(filaJson, conta)
    decodificarConfirmacoesParaEscrita(confirmacoesJson, conta)
    check(
        prefs.edit()
            .putString("fila_offline_json", filaJson)
            .putString("fila_confirmacao_json", confirmacoesJson)
            .putString("versoes_servidor_json", jsonFilas.encodeToString(MapSerializer(String.serializer(), Int.serializer()), versoes))
            .putStringSet("ids_sincronizados", sincronizadas)
            .putString("durabilidade_revisao", UUID.randomUUID().toString())
            .commit()
    ) { "Não foi possível gravar o resultado da sincronização." }
    // Exclusões locais que esperavam a sincronização ficam resolvidas quando a viagem não tem mais pendência.
    val exclusoes = ctx.getSharedPreferences("vepc_exclusoes_$conta", Context.MODE_PRIVATE)
    // Keeps only the ids that are still pending. Example: stored {x, y} with pendentes {y} leaves
    // {y}.
    exclusoes.edit().putStringSet("pendentes_exclusao_sync",
        exclusoes.getStringSet("pendentes_exclusao_sync", emptySet()).orEmpty().filter { it in pendentes }.toSet()).commit()
    // Offline conflicts are counted from the remaining queue, so items flagged in earlier runs
    // count too. Confirmation conflicts come from conflitosFrota.
    val conflitos = envio.filaRestante.count { it.emConflito } + confirmacao.conflitosFrota
    val motivos = (envio.filaRestante.mapNotNull { it.motivoConflito } + confirmacao.filaRestante.mapNotNull { it.ultimoErro }).distinct()
    // Success needs no conflicts and no network failures kept for retry. Items held back because
    // their local trip is missing do not count against it.
    ResultadoSincronizacaoServidor(
        sucesso = conflitos == 0 && envio.falhasRedeRetidasNaFila + confirmacao.falhasRedeRetidas == 0,
        mensagem = (listOf("Sincronização: ${envio.enviadasSucesso.size + confirmacao.confirmadasSucesso.size} enviada(s), " +
            "${reconciliacao.novasDoServidor} nova(s) do servidor, ${pendentes.size} pendente(s), $conflitos conflito(s).") + motivos)
            .joinToString("\n"),
        novasIncorporadas = reconciliacao.novasDoServidor,
        enviadasAoServidor = envio.enviadasSucesso.size + confirmacao.confirmadasSucesso.size,
        pendentesFilaOffline = envio.filaRestante.size,
        conflitos = conflitos,
        identidade = identidade
    )
}

/** Lê todas as páginas das viagens da empresa; página incompleta impede a sincronização inteira. */
private suspend fun lerViagensDaEmpresa(uid: String, empresa: String): List<ViagemDto> {
    // An exception from any page propagates out of the loop and out of the sync, so no partial
    // list is returned.
    val viagens = mutableListOf<ViagemDto>()
    var offset: Int? = 0
    while (offset != null) {
        val pagina = ServidorMelTur.viagensParaRecuperacao(uid, empresa, offset)
        viagens += pagina.viagens
        offset = pagina.proximoOffset
    }
    return viagens
}

/**
 * Sends each queued item in order and sorts it into sent, conflict or retry. Only
 * ErroConflitoSincronizacao and ErroServidor are handled; any other exception ends the sync.
 */
private suspend fun enviarFilaOffline(
    uid: String, locais: List<ViagemEntity>, fila: List<ItemFilaSincronizacao>, versoes: MutableMap<String, Int>
): ResultadoEnvioFilaOffline {
    val enviadas = mutableSetOf<String>()
    val restante = mutableListOf<ItemFilaSincronizacao>()
    var conflitos = 0
    var falhas = 0
    fila.forEach { item ->
        val local = locais.firstOrNull { it.id == item.viagemId }
        // Items already in conflict, or whose trip is no longer in the local list, are kept
        // unchanged and not sent.
        if (item.emConflito || local == null) {
            restante += item
            return@forEach
        }
        val payload = SincronizacaoAgendaManager.converterParaRequisicaoMutacao(local)
        try {
            // CRIAR posts the trip as is, while updates carry versaoBase as the version the change
            // was made against.
            val resposta = if (item.operacao == OperacaoFilaOffline.CRIAR) ServidorMelTur.criarViagem(uid, payload)
            else ServidorMelTur.atualizarViagem(uid, item.viagemId, payload.copy(versao = item.versaoBase))
            // A refusal is turned into a conflict, so it is handled by the same catch.
            if (!resposta.sucesso) throw ErroConflitoSincronizacao(resposta.erro ?: "O servidor recusou a viagem.", resposta.versaoAtual)
            // Example: novaVersao null and versao 5 records 5; if both are null, versaoBase is
            // kept.
            versoes[item.viagemId] = resposta.novaVersao ?: resposta.versao ?: item.versaoBase
            enviadas += item.viagemId
        } catch (e: ErroConflitoSincronizacao) {
            // Conflicted items stay queued and are skipped on later runs while emConflito is set.
            conflitos++
            restante += item.copy(emConflito = true, motivoConflito = e.message)
        } catch (e: ErroServidor) {
            // A server error keeps the item retryable and counts one more attempt.
            falhas++
            restante += item.copy(tentativas = item.tentativas + 1, motivoConflito = e.message)
        }
    }
    // The versions returned are only those of sent trips; the caller's map was already updated in
    // place.
    return ResultadoEnvioFilaOffline(enviadas, versoes.filterKeys { it in enviadas }, restante, conflitos, falhas)
}

/**
 * Sorts confirmations the same way, each sent with the item's stored idempotencyKey, which stays
 * the same on every retry.
 */
private suspend fun enviarFilaConfirmacao(
    uid: String, locais: List<ViagemEntity>, fila: List<ItemFilaConfirmacaoPersistente>, versoes: MutableMap<String, Int>
): ResultadoEnvioFilaConfirmacao {
    val confirmadas = mutableSetOf<String>()
    val auditorias = mutableMapOf<String, String>()
    val avisos = mutableMapOf<String, String>()
    val restante = mutableListOf<ItemFilaConfirmacaoPersistente>()
    var conflitos = 0
    var falhas = 0
    fila.forEach { item ->
        val local = locais.firstOrNull { it.id == item.viagemId }
        // Items that RetencaoFilaConfirmacao holds back, or that are already in fleet conflict,
        // are kept without sending.
        val retido = RetencaoFilaConfirmacao.reterSeNaoProcessavel(item, local?.situacao)
            ?: item.takeIf { it.emConflitoFrota }
        if (retido != null) {
            restante += retido
            return@forEach
        }
        // The version comes from the shared map, so it may already include one learned from the
        // offline send in this run.
        val payload = SincronizacaoAgendaManager.converterParaRequisicaoMutacao(local!!).copy(versao = versoes[item.viagemId])
        try {
            val resposta = ServidorMelTur.confirmarViagemRascunho(uid, item.viagemId, item.idempotencyKey, payload)
            // An unconfirmed reply becomes IllegalStateException, which is treated below as a
            // retryable failure rather than a conflict.
            check(resposta.sucesso && resposta.confirmadoPeloServidor) { resposta.erro ?: "O servidor não confirmou a viagem." }
            resposta.versao?.let { versoes[item.viagemId] = it }
            resposta.auditoriaId?.let { auditorias[item.viagemId] = it }
            resposta.mensagemFrota?.let { avisos[item.viagemId] = it }
            confirmadas += item.viagemId
        } catch (e: ErroConflitoSincronizacao) {
            conflitos++
            restante += item.copy(emConflitoFrota = true, ultimoErro = e.message)
        } catch (e: Exception) {
            // Only ErroServidor and IllegalStateException count as failures; anything else,
            // cancellation included, is rethrown.
            if (e !is ErroServidor && e !is IllegalStateException) throw e
            falhas++
            restante += item.copy(tentativas = item.tentativas + 1, ultimoErro = e.message)
        }
    }
    return ResultadoEnvioFilaConfirmacao(
        confirmadas, versoes.filterKeys { it in confirmadas }, auditorias, avisos, restante, conflitos, falhas
    )
}

/**
 * Mescla por versão (SinalizacaoAgendaFrota.mesclarViagensSemPerda): a viagem local pendente ou com
 * versão maior prevalece; as demais recebem a versão do servidor, e as novas do servidor entram.
 */
internal fun reconciliarComServidor(
    conta: String, empresa: String, locais: List<ViagemEntity>, remotas: List<ViagemDto>,
    versoes: MutableMap<String, Int>, pendentes: Set<String>
): ResultadoReconciliacaoAgenda {
    RecuperacaoFilaSincronizacao.validarLeitura(empresa, remotas)
    // An unparseable date drops the trip from the merge, while an unparseable hour only clears the
    // hour.
    fun operacional(id: String, data: String, hora: String?, valor: Long?, versao: Int, sincronizado: Boolean) =
        runCatching {
            ViagemOperacional(
                id, empresa, null, null, "", "", "", "", LocalDate.parse(data), hora?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
                null, null, null, null, "", "", valor, versao, sincronizado
            )
        }.getOrNull()
    val remotasOperacionais = remotas.mapNotNull { r -> operacional(r.id, r.dataSaida, r.horaSaida, r.valorCentavos, r.versao, true)?.let { r to it } }
    val locaisPorId = locais.associateBy { it.id }
    val mescladas = SinalizacaoAgendaFrota.mesclarViagensSemPerda(
        remotas = remotasOperacionais.map { it.second },
        locais = locais.mapNotNull { l -> operacional(l.id, l.dataSaida, l.horaSaida, l.valorCentavos, versoes[l.id] ?: 0, l.id !in pendentes) },
        empresaIdAutenticada = empresa
    )
    // Identity (===) tells which remote objects survived the merge; remote trips with a bad date
    // never reach it.
    val vencedorasRemotas = remotasOperacionais.filter { (_, op) -> mescladas.any { it === op } }.map { it.first }
    val paraSalvar = vencedorasRemotas.filter { r ->
        val local = locaisPorId[r.id]
        // Example: remote version 4 against a known version 3 is saved. With equal versions, the
        // trip is saved only when the remote has a value the local lacks.
        local == null || versoes[r.id] != r.versao || local.valorCentavos == null && r.valorCentavos != null
    }.map { r ->
        ViagemEntity(
            r.id, conta, r.clienteNome, r.origem, r.destino, r.dataSaida, r.horaSaida, r.dataRetorno, r.horaRetorno,
            r.veiculo.name.lowercase(), r.tipoOperacao.name.lowercase(), r.valorCentavos, r.situacao,
            dataFimServico = r.dataFimServico, horaFimServico = r.horaFimServico
        )
    }
    // Every winning remote updates the version map, whether or not it was saved.
    vencedorasRemotas.forEach { versoes[it.id] = it.versao }
    return ResultadoReconciliacaoAgenda(
        paraSalvarNoBanco = paraSalvar,
        idsSincronizados = vencedorasRemotas.map { it.id }.toSet(),
        novasDoServidor = paraSalvar.count { it.id !in locaisPorId },
        duplicadasIgnoradas = remotas.size - remotas.distinctBy { it.id }.size
    )
}
