/*
 * Answers a chat question about the fleet agenda of the authenticated company and returns a
 * RespostaChatIaAgenda with a status, the matching trips and a ready-to-show message. After the
 * session check, it extracts the dates named in the question. Several dates are sent to
 * SinalizacaoAgendaFrota.consultarAgendaChatIa once each and the partial answers are combined. A
 * single date is resolved here: local trips are merged with trips from the first configured remote
 * source, then filtered by the question's terms and formatted. An empty result only counts as a
 * confirmed free date when the remote read succeeded, local sync is complete and no local trip of
 * the company is pending.
 */
package com.drasavo.gestao.domain

import com.drasavo.gestao.assistente.ApresentacaoRespostaChat
import java.time.LocalDate

/**
 * The remote source is chosen in a fixed order: fetcherRemotoPaginado first, then fetcherRemoto,
 * then baseUrl. dataReferencia anchors relative dates and is passed unchanged to every sub-query.
 */
internal suspend fun consultarAgendaChatIaCorpo(
    perguntaUsuario: String,
    empresaIdAutenticada: String?,
    tokenBearer: String?,
    viagensLocaisRoom: List<ViagemOperacional>,
    fetcherRemoto: (suspend (String, String, LocalDate) -> Result<List<ViagemOperacional>>)?,
    fetcherRemotoPaginado: (suspend (String, String, LocalDate, Int, Int) -> Result<List<ViagemOperacional>>)?,
    baseUrl: String?,
    dataReferencia: LocalDate,
    sincronizacaoLocalCompleta: Boolean
): RespostaChatIaAgenda {
    // A blank or null company id or token ends the call before any local or remote read, with zero
    // pages consulted.
    if (empresaIdAutenticada.isNullOrBlank() || tokenBearer.isNullOrBlank()) {
        return RespostaChatIaAgenda(
            status = StatusRespostaChat.ERRO_NAO_AUTENTICADO,
            dataConsultada = null,
            viagens = emptyList(),
            mensagemVerificavel = "Sessão não autenticada. Faça login para consultar a agenda real da sua empresa.",
            sincronizadoComServidor = false,
            paginasConsultadas = 0
        )
    }
    // An empty list means no usable date, one date takes the single-date path below, and two or
    // more take the multi-date path.
    val datas = SinalizacaoAgendaFrota.extrairDatasConsulta(perguntaUsuario, dataReferencia)
    if (datas.size > 1) {
        // Troca termos relativos ("hoje", "amanhã"...) pela data concreta de cada consulta
        val stripDataM = Regex(
            """(?i)\bamanh[aã]\s+(?:ou|e)\s+depois\s+de\s+amanh[aã]\b|\bdepois\s+de\s+amanh[aã]\b|\bamanh[aã]\b|\bhoje\b"""
        )
        // Each copy of the question gets the same ISO date in place of every relative term. The
        // first regex alternative matches "amanhã ou depois de amanhã" as one phrase, so that
        // phrase collapses into a single date and each sub-query should resolve to just that date.
        val partes = datas.map { dt ->
            val q = stripDataM.replace(perguntaUsuario, dt.toString())
            SinalizacaoAgendaFrota.consultarAgendaChatIa(
                perguntaUsuario = q,
                empresaIdAutenticada = empresaIdAutenticada,
                tokenBearer = tokenBearer,
                viagensLocaisRoom = viagensLocaisRoom,
                sincronizacaoLocalCompleta = sincronizacaoLocalCompleta,
                baseUrl = baseUrl,
                dataReferencia = dataReferencia,
                fetcherRemoto = fetcherRemoto,
                fetcherRemotoPaginado = fetcherRemotoPaginado
            )
        }
        // If any single date failed to sync, the combined answer becomes DADOS_PARCIAIS_OFFLINE,
        // even when trips were found.
        val sync = partes.all { it.sincronizadoComServidor }
        val status = when {
            !sync -> StatusRespostaChat.DADOS_PARCIAIS_OFFLINE
            partes.any { it.viagens.isNotEmpty() } -> StatusRespostaChat.VIAGENS_ENCONTRADAS
            else -> StatusRespostaChat.SEM_VIAGENS_CONFIRMADO
        }
        // A trip returned for more than one date is kept once, at its first occurrence by id.
        val todas = partes.flatMap { it.viagens }.distinctBy { it.id }
        val texto = partes.joinToString("\n\n") { it.mensagemVerificavel }
        val pag = partes.sumOf { it.paginasConsultadas }
        // partes has at least two entries here, so first() has an element. dataConsultada and any
        // other field not overwritten comes from the first date's answer.
        return partes.first().copy(
            status = status,
            viagens = todas,
            mensagemVerificavel = texto,
            sincronizadoComServidor = sync,
            paginasConsultadas = pag
        )
    }
    // contemTokenDeData separates a date-like token that is not a real calendar day from a
    // question with no date at all.
    val dataUnica = datas.singleOrNull() ?: run {
        val txt = if (SinalizacaoAgendaFrota.contemTokenDeData(perguntaUsuario)) {
            "A data informada não existe no calendário (verifique o dia, o mês e anos bissextos)."
        } else {
            "Informe uma data válida (ex: dd/MM/aaaa) para consultar as viagens na agenda."
        }
        return RespostaChatIaAgenda(
            status = StatusRespostaChat.DATA_INVALIDA,
            dataConsultada = null,
            viagens = emptyList(),
            mensagemVerificavel = txt,
            sincronizadoComServidor = false,
            paginasConsultadas = 0
        )
    }

    val dataStr = dataUnica.format(SinalizacaoAgendaFrota.FORMATO_BR)
    val dataIso = dataUnica.format(SinalizacaoAgendaFrota.FORMATO_ISO)
    val doRoomData = SinalizacaoAgendaFrota.consultarViagensNaData(viagensLocaisRoom, dataIso, empresaIdAutenticada, dataReferencia)

    var doServidorData: List<ViagemOperacional> = emptyList()
    var erroRemoto: String? = null
    var sincRemotoOk = false
    var paginas = 0
    // Pages of 100 are read from offset 0, with at most 50 pages. A page shorter than 100 ends the
    // read as successful: for example, 230 trips arrive as 100, 100 and 30, giving paginas = 3. A
    // total that is an exact multiple of 100 costs one extra empty page. Stopping at 50 full pages
    // leaves sincRemotoOk false.
    if (fetcherRemotoPaginado != null) {
        var offset = 0
        val acumulado = ArrayList<ViagemOperacional>()
        loop@ while (true) {
            if (paginas >= 50) break
            // The first getOrElse turns a thrown exception into a failed Result. The second
            // records the failure message and yields null, which breaks the loop.
            val pag = runCatching { fetcherRemotoPaginado(empresaIdAutenticada, tokenBearer, dataUnica, 100, offset) }
                .getOrElse { Result.failure(it) }
                .getOrElse { erroRemoto = it.message ?: "Falha na paginação remota"; null }
                ?: break@loop
            paginas++
            val invalido = pag.any { it.empresaId != empresaIdAutenticada }
            // A single row from another company aborts the read. Rows gathered from earlier pages
            // are then discarded, because sincRemotoOk stays false.
            if (invalido) { erroRemoto = "Violação de isolamento multiempresa nos dados retornados"; break@loop }
            // Cancelled trips are dropped without regard to case. The end-of-data test below uses
            // the unfiltered page size, so this filtering never stops paging early.
            acumulado.addAll(pag.filter { !it.situacao.equals("cancelada", true) })
            if (pag.size < 100) { sincRemotoOk = true; break@loop }
            offset += 100
        }
        // Any paging that did not finish on a short page contributes no remote trips at all.
        doServidorData = if (sincRemotoOk) {
            SinalizacaoAgendaFrota.consultarViagensNaData(acumulado, dataIso, empresaIdAutenticada, dataReferencia)
        } else emptyList()
    } else if (fetcherRemoto != null) {
        // One successful call counts as one page. Rows from another company set the error and
        // leave doServidorData empty.
        val resDoServidor = runCatching { fetcherRemoto(empresaIdAutenticada, tokenBearer, dataUnica) }
            .getOrElse { Result.failure(it) }
        resDoServidor.onSuccess {
            val invalido = it.any { viagem -> viagem.empresaId != empresaIdAutenticada }
            if (invalido) {
                erroRemoto = "Violação de isolamento multiempresa nos dados retornados"
            } else {
                doServidorData = SinalizacaoAgendaFrota.consultarViagensNaData(it, dataIso, empresaIdAutenticada, dataReferencia)
                sincRemotoOk = true
                paginas = 1
            }
        }.onFailure { erroRemoto = it.message ?: "Falha de comunicação com o servidor" }
    } else if (!baseUrl.isNullOrBlank()) {
        // This request returns the trip list together with the page count it reports.
        val remoto = SinalizacaoAgendaFrota.buscarViagensServidorPorData(baseUrl, tokenBearer, empresaIdAutenticada, dataUnica)
        remoto.onSuccess {
            val (lista, totalPaginas) = it
            doServidorData = lista
            paginas = totalPaginas
            sincRemotoOk = true
        }.onFailure { erroRemoto = it.message ?: "Falha de rede ou JSON inválido ao consultar API" }
    } else {
        erroRemoto = "Endpoint remoto não configurado"
    }

    val doRoomMerge = SinalizacaoAgendaFrota.mesclarViagensSemPerda(
        remotas = doServidorData,
        locais = doRoomData,
        empresaIdAutenticada = empresaIdAutenticada
    )
    // The merged list is filtered to the requested date again, since the merge combines two
    // separately produced lists.
    val doRoomFinal = SinalizacaoAgendaFrota.consultarViagensNaData(doRoomMerge, dataUnica.toString(), empresaIdAutenticada, dataReferencia)

    // Only trips whose client, origin, destination or vehicle type match the question, as decided
    // by ApresentacaoRespostaChat.corresponde, are kept.
    val todasViagens = doRoomFinal.filter { ApresentacaoRespostaChat.corresponde(perguntaUsuario, it.clienteNome, it.origem, it.destino, it.tipoVeiculo) }
    // Any unsynced local trip of the company blocks a confirmed status, even if it falls on
    // another date.
    val temPendente = viagensLocaisRoom.any { it.empresaId == empresaIdAutenticada && !it.sincronizado }
    val sincronizado = sincRemotoOk && erroRemoto == null && sincronizacaoLocalCompleta && !temPendente

    if (todasViagens.isNotEmpty()) {
        // Numbering starts at 1. A missing departure time or return date shows "não informado",
        // and the return time is appended only when present. The plate is preferred over the
        // vehicle type.
        val linhas = todasViagens.mapIndexed { index, v ->
            ApresentacaoRespostaChat.viagem(
                numero = index + 1,
                cliente = v.clienteNome,
                origem = v.origem,
                destino = v.destino,
                saida = "${v.dataSaida.format(SinalizacaoAgendaFrota.FORMATO_BR)} • ${v.horaSaida ?: "não informado"}",
                retorno = "${v.dataRetorno?.format(SinalizacaoAgendaFrota.FORMATO_BR) ?: "não informado"}${v.horaRetorno?.let { " • $it" } ?: ""}",
                veiculo = v.placaVeiculo ?: v.tipoVeiculo,
                situacao = v.situacao
            )
        }

        val blocos = linhas.joinToString("\n\n")

        if (sincronizado) {
            return RespostaChatIaAgenda(
                status = StatusRespostaChat.VIAGENS_ENCONTRADAS,
                dataConsultada = dataUnica,
                viagens = todasViagens,
                mensagemVerificavel = "Viagens encontradas para $dataStr (${todasViagens.size}):\n\n$blocos",
                sincronizadoComServidor = true,
                paginasConsultadas = paginas
            )
        }
        // Trips were found but the agenda could not be confirmed, so the same list is returned
        // with a warning not to rely on it for availability.
        return RespostaChatIaAgenda(
            status = StatusRespostaChat.DADOS_PARCIAIS_OFFLINE,
            dataConsultada = dataUnica,
            viagens = todasViagens,
            mensagemVerificavel = "Viagens encontradas para $dataStr (${todasViagens.size}):\n\n$blocos\n\nSincronização: consulta parcial. Confira a agenda antes de confirmar disponibilidade.",
            sincronizadoComServidor = false,
            paginasConsultadas = paginas
        )
    }

    // An empty, unconfirmed result is reported as indeterminate rather than as a free date.
    if (!sincronizado) {
        return RespostaChatIaAgenda(
            status = StatusRespostaChat.INDETERMINADO_FALHA_CONSULTA_OU_SYNC,
            dataConsultada = dataUnica,
            viagens = emptyList(),
            mensagemVerificavel = "Viagens para $dataStr\nNenhuma viagem localizada nos registros disponíveis.\n\nSincronização: não foi possível confirmar a agenda completa. Não considere a data livre.",
            sincronizadoComServidor = false,
            paginasConsultadas = paginas
        )
    }
    return RespostaChatIaAgenda(
        status = StatusRespostaChat.SEM_VIAGENS_CONFIRMADO,
        dataConsultada = dataUnica,
        viagens = emptyList(),
        mensagemVerificavel = "Viagens para $dataStr\nNenhuma viagem encontrada para os critérios informados.\n\nSincronização: agenda verificada no servidor.",
        sincronizadoComServidor = true,
        paginasConsultadas = paginas
    )
}
